/*
 * Implements account and administration commands for an object in the object store. The
 * constructor picks one command object by name, and eval passes each call to it along with the
 * target object. All state lives in the target's children, such as _name, _password,
 * _isLdapAuthReqd, _ldapParams, _kerberosParams and _keystorePassword. Most setters then call the
 * object's notifyObservers method with the command name and the value. Certificate commands open a
 * JKS file in the ldapdata folder of the working directory, read or change it, and write the whole
 * store back using the stored keystore password.
 */
package accounts;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.Evaluatable;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import logging.Severity;
import logging.log;

import util.Parameter;
import util.ResourceLoader;

public class Admin extends OperationElem {
  /**
   * Set once by the constructor from the first argument. An unknown command name leaves it null,
   * so a later eval ends in a NullPointerException.
   */
  private Evaluatable _command;

  /**
   * Deletes the entry under the given alias, if there is one, and then writes the store back.
   * Every exception is logged and swallowed, so the caller cannot tell whether the removal worked.
   */
  private void removeCertificateFromKeystore(Element thisObject, String name, File file) {
    try {
      KeyStore keyStore = openKeystore(thisObject, file);
      // A missing alias is not an error. The store is still rewritten unchanged.
      if(keyStore.containsAlias(name))
        keyStore.deleteEntry(name);
      closeKeystore(thisObject, keyStore, file);
    }
    catch(Exception e) {
      log.write("accounts.Admin",Severity.ERROR,"Error removing certificate from certificate store");
      e.printStackTrace();
    }
  }

  /**
   * Parses the DER or PEM bytes as an X.509 certificate and adds it as a trusted entry. Failures
   * go to the caller, and ImportCertificate turns them into a false result.
   */
  private void addCertificateToKeystore(Element thisObject, String name, byte[] certificateData, File file) throws Exception {
    KeyStore keyStore = openKeystore(thisObject,file);
    InputStream inputStream = new ByteArrayInputStream(certificateData);
    X509Certificate certificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
    inputStream.close();
    // An alias that already holds a trusted certificate is kept, not replaced. An alias that holds
    // a key entry makes setCertificateEntry throw a KeyStoreException.
    if(!keyStore.isCertificateEntry(name))
      keyStore.setCertificateEntry(name, certificate);
    closeKeystore(thisObject, keyStore, file);
  }

  /**
   * Loads the JKS file with the password stored in _keystorePassword. A wrong password or a
   * damaged file makes load throw, and that exception reaches the caller.
   */
  private KeyStore openKeystore(Element thisObject, File file) throws Exception {
    KeyStore keyStore = null;
    // On AIX the JKS type comes from whichever provider is installed. Elsewhere the SUN provider
    // is requested by name.
    if(System.getProperty("os.name").startsWith("AIX"))
      keyStore = KeyStore.getInstance("JKS");
    else
      keyStore = KeyStore.getInstance("JKS","SUN");

    char[] password = thisObject.getChild("_keystorePassword").stringValue().toCharArray();

    try {
      keyStore.load(new FileInputStream(file),password);
    }
    catch(EOFException e) {
      // an empty keystore file is initialised as a new store
      keyStore.load(null,password);
    }

    return keyStore;
  }

  /**
   * Overwrites the file with the full current contents of the store, protected by the password
   * read from _keystorePassword at this moment. SetKeystorePassword depends on that timing.
   */
  private void closeKeystore(Element thisObject, KeyStore keyStore, File file) throws Exception {
    OutputStream outputStream = null;

    try {
      outputStream = new FileOutputStream(file);
      keyStore.store(outputStream, thisObject.getChild("_keystorePassword").stringValue().toCharArray());
    }
    catch(Exception e) {
      log.write("accounts.Admin",Severity.ERROR,"Error writing to keystore");
      e.printStackTrace();
      // Rethrown after logging so callers such as SetKeystorePassword can see that the store was
      // not written.
      throw e;
    }
    finally {
      try {
        if(outputStream != null)
          outputStream.close();
      }
      catch(IOException e) {
        log.write("accounts.Admin",Severity.ERROR,"Error closing outputstream to keystore");
        e.printStackTrace();
      }
    }
  }

  /**
   * Takes the organisation value from an RFC 2253 name. For example, "CN=host,O=Example Org,C=GB"
   * yields "Example Org": the text after "O=" is cut at the next comma, and with no comma the rest
   * of the string is kept. Any exception leaves "Not Available".
   */
  private String getPrincipal(String name) {
    String principalName = "Not Available";

    try {
      principalName = name.substring(name.indexOf("O=") + 2,name.length());

      if(principalName.indexOf(",") != -1)
        principalName = principalName.substring(0,principalName.indexOf(","));
    }
    catch(Exception e) {}

    return principalName;
  }

  /**
   * Writes the KDC and the upper-cased realm into the local Kerberos configuration file and makes
   * sure the login module file exists locally. It returns false if the file name, KDC or realm is
   * blank, or if an IOException occurs. The login module file is only copied, never edited.
   */
  private boolean writeToKerberosConfigurationFile(String kerberosConfigurationFileName, String loginModuleConfFileName, MapElem kerberosParams) {
    String kerberosConfigurationFile = kerberosConfigurationFileName;

    String KDC = kerberosParams.getChild("currentKDC").stringValue();
    String realm = kerberosParams.getChild("currentKerberosDomain").stringValue().toUpperCase();

    boolean done = true;

    // The checks use trim, so a value made only of spaces counts as missing.
    if(kerberosConfigurationFile.trim().length() != 0 && KDC.trim().length() != 0 && realm.trim().length() != 0) {
      // Both files live under workingDir/ldapdata. Each is seeded from the bundled resource of the
      // same name the first time it is used.
      kerberosConfigurationFile = Parameter.get("directories.workingDir") + File.separator + "ldapdata" + File.separator + kerberosConfigurationFile;
      File kerberosFile = new File(kerberosConfigurationFile);

      if(!kerberosFile.exists())
        createLocalCopy(kerberosConfigurationFileName,kerberosConfigurationFile);

      String sLoginModuleConfigFileName = loginModuleConfFileName;
      loginModuleConfFileName = Parameter.get("directories.workingDir") + File.separator + "ldapdata" + File.separator + loginModuleConfFileName;

      File loginModuleFile = new File(loginModuleConfFileName);
      if(!loginModuleFile.exists())
        createLocalCopy(sLoginModuleConfigFileName,loginModuleConfFileName);

      FileReader fileReader = null;
      FileWriter kerberosFileOut = null;

      try {
        fileReader = new FileReader(kerberosFile);
        StringBuffer kerberosFileContent = new StringBuffer();

        int character;
        // Reads one character at a time into a buffer, so that the whole file can be edited in
        // memory and then written back in one piece.
        while((character = fileReader.read()) != -1)
          kerberosFileContent.append((char)character);

        // The offsets 8 and 6 are the lengths of "[realms]" and "kdc = ". The first kdc line after
        // the realms header has its value replaced up to the next carriage return, so the file
        // must use CRLF line endings.
        int KDCLabelPosition = kerberosFileContent.indexOf("kdc = ",kerberosFileContent.indexOf("[realms]") + 8) + 6;
        kerberosFileContent.replace(KDCLabelPosition,kerberosFileContent.indexOf("\r",KDCLabelPosition),KDC);

        // 16 is the length of "default_realm = ". Its value is replaced up to the next carriage
        // return with the upper-cased realm.
        int realmPosition = kerberosFileContent.indexOf("default_realm = ") + 16;
        kerberosFileContent.replace(realmPosition,kerberosFileContent.indexOf("\r",realmPosition),realm);

        // This points at the closing bracket of "[realms]". Because the loop increments before it
        // reads, the first character checked is the one just after the header.
        int position = kerberosFileContent.indexOf("[realms]") + 7;

        // skip the whitespace after the [realms] header
        do
          character = kerberosFileContent.charAt(position += 1);
        while(character == ' ' || character == '\r' || character == '\n' || character == '\t');

        int originalDefaultRealmPosition = position;

        // find the end of the realm name
        do
          character = kerberosFileContent.charAt(position += 1);
        while(character != ' ' && character != '\r' && character != '\n' && character != '\t');

        // This replaces the name of the first realm block. For example, "[realms]\r\n  OLD.REALM =
        // {" becomes "[realms]\r\n  NEW.REALM = {".
        kerberosFileContent.replace(originalDefaultRealmPosition,position,realm);

        // 14 is the length of "[domain_realm]". The value after the first "= " in that section
        // becomes the realm.
        int domainRealmPosition = kerberosFileContent.indexOf("= ",kerberosFileContent.indexOf("[domain_realm]") + 14) + 2;
        kerberosFileContent.replace(domainRealmPosition,kerberosFileContent.indexOf("\r",domainRealmPosition),realm);

        // The domain key after the first dot in that section becomes the realm in lower case. For
        // example, ".old.domain = NEW" becomes ".new = NEW" when the realm is NEW.
        int domainRealmOriginalPosition = kerberosFileContent.indexOf(".",kerberosFileContent.indexOf("[domain_realm]") + 14) + 1;
        kerberosFileContent.replace(domainRealmOriginalPosition,kerberosFileContent.indexOf(" =",domainRealmOriginalPosition),realm.toLowerCase());

        // The writer is opened only after every edit has succeeded in memory. An exception before
        // this line leaves the file as it was.
        kerberosFileOut = new FileWriter(kerberosFile);
        kerberosFileOut.write(kerberosFileContent.toString());
      }
      catch(IOException e) {
        log.write("accounts.Admin",Severity.ERROR,"Error writing to Kerberos Configuration file");
        e.printStackTrace();
        done = false;
      }
      finally {
        try {
          if(fileReader != null)
            fileReader.close();
          if(kerberosFileOut != null)
            kerberosFileOut.close();
        }
        catch(IOException e) {
          log.write("accounts.Admin",Severity.ERROR,"Error closing reader/writer streams");
          e.printStackTrace();
        }
      }
    }
    else {
      log.write("accounts.Admin",Severity.ERROR,"Insufficient Kerberos parameters");
      done = false;
    }

    return done;
  }

  /**
   * Copies a classpath resource to the given path and creates the missing parent folders. Errors
   * are only logged, so the caller finds out later when it tries to read the file.
   */
  private void createLocalCopy(String kerberosConfigurationFileName, String kerberosConfigurationFile) {
    InputStream kerberosInputFileStream = null;
    FileWriter kerberosFileOut = null;

    try {
      kerberosInputFileStream = ResourceLoader.getResourceAsStream(kerberosConfigurationFileName);

      int character;
      StringBuffer kerberosFileContent = new StringBuffer();
      // Each byte read is cast straight to a char, so the copy reproduces single-byte text.
      while((character = kerberosInputFileStream.read()) != -1)
        kerberosFileContent.append((char)character);

      new File(new File(kerberosConfigurationFile).getParent()).mkdirs();
      kerberosFileOut = new FileWriter(kerberosConfigurationFile);
      kerberosFileOut.write(kerberosFileContent.toString());
    }
    catch(Exception e) {
      log.write("accounts.Admin",Severity.ERROR,"Error creating new Kerberos Configuration/Login Module file");
      e.printStackTrace();
    }
    finally {
      try {
        if(kerberosInputFileStream != null)
          kerberosInputFileStream.close();
        if(kerberosFileOut != null)
          kerberosFileOut.close();
      }
      catch(IOException e) {
        log.write("accounts.Admin",Severity.ERROR,"Error closing streams while creating local copy of Kerberos related configuration files");
        e.printStackTrace();
      }
    }
  }

  /**
   * Chooses the command from the first argument by exact, case-sensitive name. Later arguments are
   * not used here; they arrive through eval instead.
   */
  public Admin(ListElem args) {
    String command = args.getChild(0).stringValue();

    if(command.equals("instantiate"))
      _command = new Instantiate();
    else if(command.equals("getName"))
      _command = new GetName();
    else if(command.equals("setName"))
      _command = new SetName();
    else if(command.equals("getPassword"))
      _command = new GetPassword();
    else if(command.equals("setPassword"))
      _command = new SetPassword();
    else if(command.equals("verifyPassword"))
      _command = new VerifyPassword();
    else if(command.equals("getLastLogin"))
      _command = new GetLastLogin();
    else if(command.equals("setLastLogin"))
      _command = new SetLastLogin();
    else if(command.equals("getAuthType"))
      _command = new GetAuthType();
    else if(command.equals("setAuthType"))
      _command = new SetAuthType();
    else if(command.equals("getLdapStatus"))
      _command = new GetLdapStatus();
    else if(command.equals("setLdapStatus"))
      _command = new SetLdapStatus();
    else if(command.equals("getLdapParameters"))
      _command = new GetLdapParameters();
    else if(command.equals("setLdapParameters"))
      _command = new SetLdapParameters();
    else if(command.equals("getSSLStatus"))
      _command = new GetSSLStatus();
    else if(command.equals("setSSLStatus"))
      _command = new SetSSLStatus();
    else if(command.equals("getKeystorePassword"))
      _command = new GetKeystorePassword();
    else if(command.equals("setKeystorePassword"))
      _command = new SetKeystorePassword();
    else if(command.equals("importCertificate"))
      _command = new ImportCertificate();
    else if(command.equals("removeCertificate"))
      _command = new RemoveCertificate();
    else if(command.equals("getKeystoreFilepath"))
      _command = new GetKeystoreFilepath();
    else if(command.equals("viewCertificates"))
      _command = new ViewCertificates();
    else if(command.equals("setKerberosConfiguration"))
      _command = new SetKerberosConfiguration();
    else if(command.equals("getKerberosConfiguration"))
      _command = new GetKerberosConfiguration();
  }

  /**
   * The context is the object being operated on. Each command reads and writes its children
   * directly.
   */
  public Element eval(Element context, ListElem args) throws ObjectStoreException {
    return _command.eval(context,args);
  }

  private class Instantiate implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      // The first argument is the account name. The optional second argument is the password.
      thisObject.setChild("_name",args.getChild(0));

      try {
        thisObject.setChild("_password",args.getChild(1));
      }
      catch(ObjectStoreException e) {
        // If reading the second argument throws ObjectStoreException, the password is stored as an
        // empty string.
        thisObject.setChild("_password",new StringElem(""));
      }

      return NullElem.getInstance();
    }
  }

  private class GetName implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      return thisObject.getChild("_name");
    }
  }

  private class SetName implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      // The result is thrown away. If this read throws, the new name is never stored and no
      // observers are notified.
      thisObject.getChild("_name");
      thisObject.setChild("_name",args.getChild(0));
      ObjectStore.callMethod(thisObject,"notifyObservers",new ListElem().add("setName").add(args.getChild(0)));

      return NullElem.getInstance();
    }
  }

  private class GetPassword implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      return thisObject.getChild("_password");
    }
  }

  private class SetPassword implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      thisObject.getChild("_password");
      thisObject.setChild("_password",args.getChild(0));
      ObjectStore.callMethod(thisObject,"notifyObservers",new ListElem().add("setPassword").add(args.getChild(0)));

      return NullElem.getInstance();
    }
  }

  private class VerifyPassword implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      // A plain, case-sensitive comparison of the stored text against the given text.
      return thisObject.getChild("_password").stringValue().equals(args.getChild(0).stringValue()) ? BooleanElem.TRUE : BooleanElem.FALSE;
    }
  }

  private class GetLastLogin implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      return thisObject.getChild("_lastLogin");
    }
  }

  private class SetLastLogin implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      // As in SetName, this read must succeed before anything is changed. Any argument passed in
      // is ignored, because the time always comes from the clock.
      thisObject.getChild("_lastLogin");

      // Uses the default locale's short date and medium time format. The result is stored as text,
      // not as a date value.
      DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);
      StringElem lastLogin = new StringElem(dateFormat.format(Calendar.getInstance().getTime()));

      thisObject.setChild("_lastLogin",lastLogin);
      ObjectStore.callMethod(thisObject,"notifyObservers",new ListElem().add("setLastLogin").add(lastLogin));

      return NullElem.getInstance();
    }
  }

  private class GetLdapStatus implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      Element status = thisObject.getChild("_isLdapAuthReqd");

      // A value still held as text is turned into a boolean by calling setLdapStatus with "false",
      // which also notifies observers. The caller gets FALSE.
      if(status instanceof StringElem) {
        ObjectStore.callMethod(thisObject,"setLdapStatus",new ListElem().add("false"));
        status = BooleanElem.FALSE;
      }

      return status;
    }
  }

  private class SetLdapStatus implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      // BooleanElem.valueOf decides from the text of the argument. Observers receive the original
      // argument, not the converted value.
      thisObject.setChild("_isLdapAuthReqd",BooleanElem.valueOf(args.getChild(0).stringValue()));
      ObjectStore.callMethod(thisObject,"notifyObservers",new ListElem().add("setLdapStatus").add(args.getChild(0)));

      return NullElem.getInstance();
    }
  }

  private class GetAuthType implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      return thisObject.getChild("_authorizationType");
    }
  }

  private class SetAuthType implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      // Stores the argument's text. Unlike the other setters, this does not call notifyObservers.
      thisObject.setChild("_authorizationType",new StringElem(args.getChild(0).stringValue()));

      return NullElem.getInstance();
    }
  }

  private class GetLdapParameters implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      // When LDAP is not enabled, an empty map is returned instead of the stored parameters. The
      // check goes through getLdapStatus, so a text status is normalised first.
      return ObjectStore.callMethod(thisObject,"getLdapStatus",new ListElem()).booleanValue() ? thisObject.getChild("_ldapParams") : new MapElem();
    }
  }

  private class SetLdapParameters implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      // Works on a clone and replaces the stored map at the end. Every value must be a StringElem,
      // or the cast throws.
      MapElem ldapParameters = (MapElem)((MapElem)thisObject.getChild("_ldapParams")).clone();
      MapElem newParameters = (MapElem)args.getChild(0);

      ElementIterator iterator = newParameters.iterator();
      while(iterator.hasNext()) {
        String parameterName = iterator.nextName();
        StringElem parameterValue = (StringElem)newParameters.getChild(parameterName);

        // Only parameters that already exist are updated. Unknown names are ignored, but they are
        // still passed on in the notification below.
        if(ldapParameters.hasChild(parameterName))
          ldapParameters.setChild(parameterName,parameterValue);

        iterator.next();
      }

      thisObject.setChild("_ldapParams",ldapParameters);
      ObjectStore.callMethod(thisObject,"notifyObservers",new ListElem().add("setLdapParameters").add(args.getChild(0)));

      return NullElem.getInstance();
    }
  }

  private class GetSSLStatus implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      Element status = thisObject.getChild("_isSSLEnabled");

      // Same normalisation as GetLdapStatus: a text value is rewritten through setSSLStatus as
      // false, and FALSE is returned.
      if(status instanceof StringElem) {
        ObjectStore.callMethod(thisObject,"setSSLStatus",new ListElem().add("false"));
        status = BooleanElem.FALSE;
      }

      return status;
    }
  }

  private class SetSSLStatus implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      thisObject.setChild("_isSSLEnabled",BooleanElem.valueOf(args.getChild(0).stringValue()));
      ObjectStore.callMethod(thisObject,"notifyObservers",new ListElem().add("setSSLStatus").add(args.getChild(0)));

      return NullElem.getInstance();
    }
  }

  private class GetKeystoreFilepath implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      return thisObject.getChild("_keystoreFilename");
    }
  }

  private class GetKeystorePassword implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      return thisObject.getChild("_keystorePassword");
    }
  }

  /**
   * Returns FALSE without changing anything if the keystore file does not yet exist. In that case
   * the stored password stays the old one.
   */
  private class SetKeystorePassword implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      String keystoreFilename = thisObject.getChild("_keystoreFilename").stringValue();
      String keystoreFilepath = Parameter.get("directories.workingDir") + File.separator + "ldapdata" + File.separator + keystoreFilename;
      File keystoreFile = new File(keystoreFilepath);

      boolean result = false;
      String oldPassword = thisObject.getChild("_keystorePassword").stringValue();

      if(keystoreFile.exists()) {
        try {
          // opened with the old password, stored again with the new one
          KeyStore keyStore = openKeystore(thisObject,keystoreFile);
          // The order matters. openKeystore has already used the old password, and closeKeystore
          // reads _keystorePassword again, so the store is saved under the new one.
          thisObject.setChild("_keystorePassword",new StringElem(args.getChild(0).stringValue()));
          closeKeystore(thisObject, keyStore, keystoreFile);

          result = true;
        }
        catch(Exception e) {
          // the store was not written with the new password
          thisObject.setChild("_keystorePassword",new StringElem(oldPassword));
          log.write("accounts.Admin.ImportCertificate",Severity.ERROR,"Error changing certificate store password");
        }
      }

      return BooleanElem.valueOf(result);
    }
  }

  private class GetKerberosConfiguration implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      // Like getLdapParameters, this returns an empty map unless the LDAP status is true.
      return ObjectStore.callMethod(thisObject,"getLdapStatus",new ListElem()).booleanValue() ? thisObject.getChild("_kerberosParams") : new MapElem();
    }
  }

  private class SetKerberosConfiguration implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      boolean result = true;

      String kerberosConfigFileName = thisObject.getChild("_kerberosParams").getChild("kerberosConfFilename").stringValue();
      String kerberosLoginConfigFileName = thisObject.getChild("_kerberosParams").getChild("loginConfFilename").stringValue();

      // On AIX a separate login module file name is read from the stored parameters.
      if(System.getProperty("os.name").startsWith("AIX"))
        kerberosLoginConfigFileName = thisObject.getChild("_kerberosParams").getChild("loginConfFilename_AIX").stringValue();

      MapElem kerberosParameters = (MapElem)args.getChild(0);

      // The incoming values are written to the file first. The stored parameters change only if
      // that write succeeds, and then only for names that already exist.
      if(writeToKerberosConfigurationFile(kerberosConfigFileName,kerberosLoginConfigFileName,kerberosParameters)) {
        MapElem oldParameters = (MapElem)((MapElem)thisObject.getChild("_kerberosParams")).clone();

        ElementIterator iterator = kerberosParameters.iterator();
        while(iterator.hasNext()) {
          String parameterName = iterator.nextName();
          StringElem parameterValue = (StringElem)kerberosParameters.getChild(parameterName);

          if(oldParameters.hasChild(parameterName))
            oldParameters.setChild(parameterName,parameterValue);

          iterator.next();
        }

        thisObject.setChild("_kerberosParams",oldParameters);
      }
      else {
        log.write("accounts.Admin.SetKerberosConfiguration",Severity.ERROR,"Error writing to Kerberos Configuration File");
        result = false;
      }

      return BooleanElem.valueOf(result);
    }
  }

  private class ImportCertificate implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      boolean result = false;
      String keystoreFilename = thisObject.getChild("_keystoreFilename").stringValue();
      String keystoreFilepath = Parameter.get("directories.workingDir") + File.separator + "ldapdata" + File.separator + keystoreFilename;
      File keystoreFile = new File(keystoreFilepath);
      // The first argument is the alias. The second must wrap a byte array holding the
      // certificate.
      byte[] certificateData = (byte[])args.getChild(1).objectValue();

      if(keystoreFile.exists()) {
        try {
          addCertificateToKeystore(thisObject,args.getChild(0).stringValue(),certificateData,keystoreFile);
          result = true;
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
      else {
        // With no file yet, an empty one is created. openKeystore then sees EOFException on it and
        // starts a new store.
        new File(new File(keystoreFilepath).getParent()).mkdirs();

        try {
          if(keystoreFile.createNewFile()) {
            try {
              addCertificateToKeystore(thisObject,args.getChild(0).stringValue(),certificateData,keystoreFile);
              result = true;
            }
            catch(Exception e) {
              log.write("accounts.Admin.ImportCertificate",Severity.ERROR,"Error adding certificate to the newly created certificate store");
              e.printStackTrace();

              // Removes the file just created, so a failed import does not leave an empty store
              // behind.
              if(!keystoreFile.delete())
                log.write("accounts.Admin.ImportCertificate",Severity.ERROR,"Could not delete the newly created certificate store");
            }
          }
          else {
            log.write("accounts.Admin.ImportCertificate",Severity.ERROR,"Error creating a new certificate store");
          }
        }
        catch(Exception e) {
          log.write("accounts.Admin.ImportCertificate",Severity.ERROR,"IOException/SecurityException occurred when creating a new certificate store");
          e.printStackTrace();
        }
      }

      return BooleanElem.valueOf(result);
    }
  }

  private class RemoveCertificate implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      String keystoreFilename = thisObject.getChild("_keystoreFilename").stringValue();
      String keystoreFilepath = Parameter.get("directories.workingDir") + File.separator + "ldapdata" + File.separator + keystoreFilename;
      File keystoreFile = new File(keystoreFilepath);

      // A missing keystore file is treated as nothing to remove. Either way the command returns
      // NullElem.
      if(keystoreFile.exists())
        removeCertificateFromKeystore(thisObject, args.getChild(0).stringValue(),keystoreFile);

      return NullElem.getInstance();
    }
  }

  /**
   * Lists each alias with the organisations of its issuer and subject, in the order aliases gives
   * them. If the file is missing the list is empty; if an error occurs partway, it holds only the
   * entries read so far.
   */
  private class ViewCertificates implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      ListElem certificateList = new ListElem(); 

      String keystoreFilename = thisObject.getChild("_keystoreFilename").stringValue();
      String keystoreFilepath = Parameter.get("directories.workingDir") + File.separator + "ldapdata" + File.separator + keystoreFilename;
      File keystoreFile = new File(keystoreFilepath);

      try {
        if(keystoreFile.exists()) {
          KeyStore keyStore = openKeystore(thisObject,keystoreFile);

          Enumeration aliases = keyStore.aliases();
          while(aliases.hasMoreElements()) {
            MapElem aliasAttributes = new MapElem();

            String commonName = (String)aliases.nextElement();
            aliasAttributes.add("alias",new StringElem(commonName));

            // Assumes every entry holds an X.509 certificate. Any other entry makes the cast or
            // the next call throw, and that ends the listing.
            X509Certificate certificate = (X509Certificate)keyStore.getCertificate(commonName);
            X500Principal certifier = certificate.getIssuerX500Principal();

            String certifierName = getPrincipal(certifier.getName());
            aliasAttributes.add("issuer",new StringElem(certifierName));

            X500Principal owner = certificate.getSubjectX500Principal();
            String ownerName =  getPrincipal(owner.getName());
            aliasAttributes.add("owner",new StringElem(ownerName));

            certificateList.add(aliasAttributes);
          }

          // The store is written back through closeKeystore even though this command only reads
          // it.
          closeKeystore(thisObject, keyStore, keystoreFile);
        }
      }
      catch (Exception e) {
        log.write("accounts.Admin.ViewCertificates",Severity.ERROR,"Error getting information from the certificate store");
        e.printStackTrace();
      }

      return certificateList;
    }
  }
}
