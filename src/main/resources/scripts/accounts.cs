# Accounts (admin, users, groups and logins), the adapter password list and the plugin manager.

class Admin extends Object {
   _name = "";
   _password = "";
   _lastLogin = "";
   _authorizationType = "LDAP";
   _isLdapAuthReqd = false;
   _ldapParams = { authType: "simple", serverAddress: "", port: "389", baseDN: "", userAttribute: "uid", mvpDN: "", mvpPassword: "" };
   _isSSLEnabled = false;
   # files under <directories.workingDir>/ldapdata/
   _keystoreFilename = "ldapKeystore.jks";
   _keystorePassword = "changeit";
   _kerberosParams = { authType: "GSSAPI", mvpDN: "", mvpPassword: "", loginConfFilename: "kerberosLogin.conf",
                       loginConfFilename_AIX: "kerberosLogin_AIX.conf", kerberosConfFilename: "krb5.conf" };
   instantiate = new accounts.Admin("instantiate");
   getName = new accounts.Admin("getName");
   _setName = new accounts.Admin("setName");
   getPassword = new accounts.Admin("getPassword");
   setPassword = new accounts.Admin("setPassword");
   verifyPassword = new accounts.Admin("verifyPassword");
   getLastLogin = new accounts.Admin("getLastLogin");
   setLastLogin = new accounts.Admin("setLastLogin");
   getAuthType = new accounts.Admin("getAuthType");
   setAuthType = new accounts.Admin("setAuthType");
   getLdapStatus = new accounts.Admin("getLdapStatus");
   setLdapStatus = new accounts.Admin("setLdapStatus");
   getLdapParameters = new accounts.Admin("getLdapParameters");
   setLdapParameters = new accounts.Admin("setLdapParameters");
   getSSLStatus = new accounts.Admin("getSSLStatus");
   setSSLStatus = new accounts.Admin("setSSLStatus");
   getKeystoreFilepath = new accounts.Admin("getKeystoreFilepath");
   getKeystorePassword = new accounts.Admin("getKeystorePassword");
   setKeystorePassword = new accounts.Admin("setKeystorePassword");
   importCertificate = new accounts.Admin("importCertificate");
   removeCertificate = new accounts.Admin("removeCertificate");
   viewCertificates = new accounts.Admin("viewCertificates");
   getKerberosConfiguration = new accounts.Admin("getKerberosConfiguration");
   setKerberosConfiguration = new accounts.Admin("setKerberosConfiguration");
}

# name, password and last login work as the admin's
class User extends Object {
   _lastLogin = "";
   instantiate = new accounts.User("instantiate");
   getName = new accounts.Admin("getName");
   _setName = new accounts.Admin("setName");
   setPassword = new accounts.Admin("setPassword");
   verifyPassword = new accounts.Admin("verifyPassword");
   setLastLogin = new accounts.Admin("setLastLogin");
   getPwdExpiryTime = new accounts.User("getPwdExpiryTime");
   getGroups = new accounts.User("getGroups");
   _registerGroups = new accounts.User("registerGroups");
   _unregisterGroups = new accounts.User("unregisterGroups");
}

class Group extends Object {
   instantiate = new accounts.Group("instantiate");
   getName = new accounts.Admin("getName");
   _setName = new accounts.Admin("setName");
   getUsers = new accounts.Group("getUsers");
   _registerUsers = new accounts.Group("registerUsers");
   _unregisterUsers = new accounts.Group("unregisterUsers");
}

# accounts.Account reads this object's name when it is first loaded
accounts = new Object();
accounts._admin = { _count: 0, _map: {} };
accounts._users = { _count: 0, _map: {} };
accounts._groups = { _count: 0, _map: {} };
accounts.SetCurrentUser = new accounts.Account("SetCurrentUser");
accounts._getCurrentUser = new accounts.Account("GetCurrentUser");
accounts.setAdmin = new accounts.Account("setAdmin");
accounts.getAdmin = new accounts.Account("getAdmin");
accounts.newUser = new accounts.Account("newUser");
accounts.newGroup = new accounts.Account("newGroup");
accounts.renameUser = new accounts.Account("renameUser");
accounts.renameGroup = new accounts.Account("renameGroup");
accounts.copyUser = new accounts.Account("copyUser");
accounts.copyGroup = new accounts.Account("copyGroup");
accounts.removeUser = new accounts.Account("removeUser");
accounts.removeGroup = new accounts.Account("removeGroup");
accounts.getUser = new accounts.Account("getUser");
accounts.getGroup = new accounts.Account("getGroup");
accounts.getUsers = new accounts.Account("getUsers");
accounts.getGroups = new accounts.Account("getGroups");
accounts.verifyAdmin = new accounts.Account("verifyAdmin");
accounts.verifyUser = new accounts.Account("verifyUser");
accounts.verifyLdapUser = new accounts.Account("verifyLdapUser");
accounts._observer = new accounts.Account("_observer");
accounts.snapshot = new accounts.Account("snapshot");
accounts.sessionSnapshot = new accounts.Account("sessionSnapshot");
GetAccounts = new accounts.Account("GetAccounts");

# the running version that plugins are checked against
version = { granite: "10.0" };

pluginManager = new Object();
# ids no plugin may use: { "<id>": true, ... }
pluginManager._disallowedPlugins = {};
pluginManager.install = new pluginManager.PluginManager("install");
pluginManager.remove = new pluginManager.PluginManager("remove");
pluginManager.GetPluginInfo = new pluginManager.GetPluginInfo(true);
pluginManager.GetPrivatePluginInfo = new pluginManager.GetPluginInfo(false);

# the adapter (print server) passwords the devices are checked against, trimmed and upper-cased
adapterPassword._adapterPasswords = [];
adapterPassword.GetPasswordList = new passwordManager.AdapterPassword("GetPasswordList");
adapterPassword.AddPassword = new passwordManager.AdapterPassword("AddPassword");
adapterPassword.RemovePassword = new passwordManager.AdapterPassword("RemovePassword");
adapterPassword.RemoveAllPasswords = new passwordManager.AdapterPassword("RemoveAllPasswords");
adapterPassword.UpdatePassword = new passwordManager.AdapterPassword("UpdatePassword");
