/*
 * Runs account-store commands: the constructor picks one Evaluatable inner class from a command
 * string, and eval hands the store root and argument list to it. The root keeps three sections,
 * "_admin", "_users" and "_groups", each with a "_count" used to build new child keys and a "_map"
 * from an account's display name to its object-store reference string. Creating, renaming, copying
 * and removing accounts keep each account object and its "_map" entry in step, then notify
 * observers through the root's "notifyObservers" method. Logging in checks the admin password
 * first, then LDAP, Kerberos or local user credentials, and records the outcome in two static
 * session tables and in the "_sessions" attribute. The admin reference is found or created lazily
 * on first use and cached in static fields shared by every instance.
 */
package accounts;

import core.BooleanElem;
import core.Element;
import core.ElementAlreadyExistsException;
import core.ElementIterator;
import core.Evaluatable;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;
import core.Task;

import java.io.File;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import util.Debug;
import util.Format;
import util.Parameter;
import util.SampleCallbackHandler;

/**
 * Each instance wraps exactly one command, chosen by name in the constructor; all instances share
 * the static session tables and the cached admin reference.
 */
public class Account extends OperationElem
{
    /**
     * Store name of the "accounts" object, looked up once when the class is loaded; GetAccounts
     * returns it wrapped in a StringElem.
     */
    static private final String _objectName
        = ObjectStore.getName( ObjectStore.getObject( "accounts" ) );

  //------------------------------------------------------------------------NOLS-

    /*
     * method names
     */
    private class GetAccounts       implements Evaluatable { public Element eval( Element root, ListElem args )  throws ObjectStoreException { return new StringElem( _objectName ); } }
    /**
     * Logs a session in. args is [name, password]; the result map carries "state" and, on failure,
     * "message". Any ObjectStoreException in the flow is reported as InvalidUserIdOrPassword
     * rather than thrown.
     */
    private class SetCurrentUser    implements Evaluatable { public Element eval( Element root_, ListElem args )  { Element result = new MapElem();

                                                                                                                      // Set by either the admin or the user branch; when
                                                                                                                      // it stays false the session's generic user is
                                                                                                                      // blanked at the end.
                                                                                                                      boolean loggedIn = false;
                                                                                                                      try
																	{
                                                                                                                          // Asks the store for the admin reference string; it
                                                                                                                          // is needed in both branches, for setLastLogin or
                                                                                                                          // for reading the LDAP status.
                                                                                                                          Element admin = ObjectStore.callMethod( "accounts", "getAdmin", args);

                                                                                                                          // The session id comes from the current task and
                                                                                                                          // keys the two session tables and the "_sessions"
                                                                                                                          // attribute.
                                                                                                                          String sessionId = (String)Task.getCurrentTask().getAttribute( "sessionId" );

                                                                                                                          // Clears any user and admin flag left from an
                                                                                                                          // earlier login on this session before checking the
                                                                                                                          // new credentials, so a failed attempt cannot keep
                                                                                                                          // the previous identity in _sessionUserTable.
                                                                                                                          removeSession( sessionId );

                                                                                                                          // args is cloned because VerifyAdmin, VerifyUser and
                                                                                                                          // similar checks take the name off their list with
                                                                                                                          // removeChild(0); the clone keeps the original
                                                                                                                          // [name, password] intact for the later getUser
                                                                                                                          // call.
                                                                                                                          if ( ObjectStore.callMethod( "accounts", "verifyAdmin", (ListElem)(args.clone()) ).booleanValue() )
                                                                                                                          {
                                                                                                                              // Admin credentials matched, so the user branch is
                                                                                                                              // skipped entirely.
                                                                                                                              loggedIn = true;

                                                                                                                              // The admin's own object records the login time; the
                                                                                                                              // empty list means no arguments.
                                                                                                                              ObjectStore.callMethod( admin.stringValue(), "setLastLogin", new ListElem() );

                                                                                                                              // An admin session is marked only by the isAdmin
                                                                                                                              // flag and gets no _sessionUserTable entry, which is
                                                                                                                              // why SessionSnapshot checks the flag before looking
                                                                                                                              // up a user.
                                                                                                                              setSessionAdminFlag( sessionId );
                                                                                                                              // The generic table holds whoever logged in, admin
                                                                                                                              // or user, keyed by session id.
                                                                                                                              setSessionGenericUser( sessionId, admin );

                                                                                                                              result = new MapElem().add( "state", BooleanElem.TRUE );
									  }
                                                                                                                          else
                                                                                                                          {
                                                                                                                              // The admin's LDAP status picks the verifier for
                                                                                                                              // ordinary users: directory lookup when true, the
                                                                                                                              // local password store when false.
                                                                                                                              BooleanElem ldap_status = (BooleanElem)ObjectStore.callMethod( admin.stringValue(), "getLdapStatus", new ListElem());
                                                                                                                              if ( ldap_status.booleanValue() )
                                                                                                                                  {
                                                                                                                                      // The verifier's map becomes this method's result as
                                                                                                                                      // is, including its "message" on failure.
                                                                                                                                      result = ObjectStore.callMethod( "accounts", "verifyLdapUser", (ListElem)(args.clone()) );
                                                                                                                                  }
                                                                                                                              else
                                                                                                                                  {
                                                                                                                                      result = ObjectStore.callMethod( "accounts", "verifyUser", (ListElem)(args.clone()) );
                                                                                                                                  }

                                                                                                                              // Only a true "state" from the chosen verifier
                                                                                                                              // records the user; otherwise the verifier's map is
                                                                                                                              // returned unchanged.
                                                                                                                              if ( result.getChild("state").booleanValue() )
                                                                                                                              {
                                                                                                                                  // Works on the original args because only clones
                                                                                                                                  // were passed to the verifiers, so the name is still
                                                                                                                                  // at index 0.
                                                                                                                                  Element user = ObjectStore.callMethod( "accounts", "getUser", args );

                                                                                                                                  ObjectStore.callMethod( user.stringValue(), "setLastLogin", new ListElem() );

                                                                                                                                  // Only this branch fills _sessionUserTable, which
                                                                                                                                  // GetCurrentUser reads.
                                                                                                                                  setSessionUser( sessionId, user );
                                                                                                                                  setSessionGenericUser( sessionId, user );

                                                                                                                                  loggedIn = true;
								     }
								  }

                                                                                                                          // Any failure path that reaches here leaves the
                                                                                                                          // generic user as an empty string for this session.
                                                                                                                          if ( !loggedIn )
                                                                                                                              setSessionGenericUser( sessionId, new StringElem(""  ));
                                                                                                                          }

                                                                                                                      catch ( ObjectStoreException oose ) { result.addChild( "state", BooleanElem.FALSE );
                                                                                                                                                            // The same message covers an unknown user, a wrong
                                                                                                                                                            // admin password lookup and any other store failure,
                                                                                                                                                            // so callers cannot tell them apart.
                                                                                                                                                            result.addChild( "message", new StringElem( "InvalidUserIdOrPassword") );
                                                                                                                      }

                                                                                                                      return result;
                                                                                                                     }
                                                                                                               }
    /**
     * Returns the user reference recorded for the current task's session. It throws when there is
     * no task at all, as during startup, or when the task carries no "sessionId" attribute.
     */
    private class GetCurrentUser    implements Evaluatable { public Element eval( Element root_, ListElem args )  throws ObjectStoreException
                                                                                                                     {
                                                                                                                         Task currentTask = Task.getCurrentTask();

                                                                                                                         if (currentTask == null) {
                                                                                                                           throw new ObjectStoreException("There is no current task, which implies we are"
                                                                                                                                                          + " in the pre-startup phase.");
                                                                                                                         }

                                                                                                                         // Read as a task attribute and cast to String; the
                                                                                                                         // same key SetCurrentUser uses.
                                                                                                                         String sessionID = (String)( currentTask.getAttribute( "sessionId" ) );

                                                                                                                         if ( sessionID == null )
                                                                                                                             throw new ObjectStoreException( "There is no session associated with the current task, "    +
                                                                                                                                                             "which implies there is no user associated with the current session, " +
                                                                                                                                                             "which means there is no current user."                                 );

                                                                                                                         else
                                                                                                                             return getUserSession( sessionID );
                                                                                                                     }
                                                                                                                   }
    /**
     * Renames the admin and optionally sets its password. args is [newName] or [newName,
     * password]; returns the unchanged admin reference.
     */
    private class SetAdmin          implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                                                                                                     {
                                                                                                                         // getAdminReference may create the admin on first
                                                                                                                         // use; the reference resolves to the admin object
                                                                                                                         // itself.
                                                                                                                         Element admin = getAdminByReference( root, getAdminReference(root) );

                                                                                                                         // Must run before _setName, because the "_map" entry
                                                                                                                         // is removed by the admin's current name.
                                                                                                                         dissociateAdminNameWithReference( root, admin );

                                                                                                                         ObjectStore.callMethod( admin, "_setName", new ListElem().add( args.getChild(0).stringValue()) );

										         // A NoSuchElementException in this step is
										         // swallowed, so the rename is still re-registered
										         // below.
										         try { ObjectStore.callMethod( admin, "setPassword", new ListElem().add( args.getChild(1).stringValue() ) ); }
											 catch ( NoSuchElementException nsee ) {}

                                                                                                                         // Re-adds the map entry under the new display name,
                                                                                                                         // pointing at the same cached reference.
                                                                                                                         associateAdminNameWithReference( root, admin, getAdminReference(root) );

                                                                                                                         return getAdminReference( root );
                                                                                                                     }
                                                                                                               }
    /**
     * Ignores args; initializes the admin on the first call.
     */
    private class GetAdmin          implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException { return getAdminReference( root ); } }

    /**
     * Creates a user from args, where args[0] is the display name and the whole list goes to the
     * "User" constructor. Returns the new user's store reference, not its display name.
     */
    private class NewUser           implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                                                                                                     {
                                                                                                                         // A successful lookup means the name is taken, so
                                                                                                                         // the exception is thrown; only a
                                                                                                                         // NoSuchElementException from the lookup lets
                                                                                                                         // creation proceed.
                                                                                                                         try   { getUserByName( root, args.getChild(0) ); throw new ElementAlreadyExistsException( args.getChild(0).stringValue() ); }

                                                                                                                         catch ( NoSuchElementException nsee )
                                                                                                                         {
                                                                                                                             Element users = root.getChild( USERS );

                                                                                                                             Element user = ObjectStore.instantiate( "User", args );
                                                                                                                             // Takes the next key from the "_users" counter, for
                                                                                                                             // example "User:4" when _count was 4, and bumps the
                                                                                                                             // counter to 5.
                                                                                                                             Element name = getNewUserName( root );
                                                                                                                             users.addChild( name.stringValue(), user );

                                                                                                                             // Fetched back from the users element after adding,
                                                                                                                             // so the reference below names the child as stored
                                                                                                                             // rather than the freshly instantiated element.
                                                                                                                             user = users.getChild( name.stringValue() );

                                                                                                                             // From here name holds the store reference; it is
                                                                                                                             // what the "_map" entry points to and what this
                                                                                                                             // method returns.
                                                                                                                             name = new StringElem( ObjectStore.getName(user) );

                                                                                                                             // Maps the display name from the user object's
                                                                                                                             // getName to the reference.
                                                                                                                             associateUserNameWithReference( root, user, name );

                                                                                                                             // Observers receive the event name and the new
                                                                                                                             // reference.
                                                                                                                             ObjectStore.callMethod( root, "notifyObservers", new ListElem().add("newUser").add(name) );
                                                                                                                             return name;
                                                                                                                         }
                                                                                                                     }
                                                                                                               }
    /**
     * Same flow as NewUser for groups: rejects a taken name, stores a "Group" instance under the
     * next "Group:n" key, maps its display name and returns its reference.
     */
    private class NewGroup          implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                                                                                                     {
                                                                                                                         try   { getGroupByName( root, args.getChild(0) ); throw new ElementAlreadyExistsException( args.getChild(0).stringValue() ); }

                                                                                                                         catch ( NoSuchElementException nsee )
                                                                                                                         {
                                                                                                                             Element groups = root.getChild( GROUPS );

                                                                                                                             // The whole args list is passed to the "Group"
                                                                                                                             // constructor, as NewUser does for users.
                                                                                                                             Element grp = ObjectStore.instantiate( "Group", args );
                                                                                                                             Element name = getNewGroupName( root );
                                                                                                                             groups.addChild( name.stringValue(), grp );

                                                                                                                             grp = groups.getChild( name.stringValue() );

                                                                                                                             name = new StringElem( ObjectStore.getName(grp));

                                                                                                                             associateGroupNameWithReference( root, grp, name );

                                                                                                                             // Observers receive "newGroup" and the group's
                                                                                                                             // reference.
                                                                                                                             ObjectStore.callMethod( root, "notifyObservers", new ListElem().add("newGroup").add(name) );
                                                                                                                             return name;
                                                                                                                         }
                                                                                                                     }
						                                                               }

    /**
     * Renames a user. args is [userReference, newName]; fails with ElementAlreadyExistsException
     * when another user already has newName. Returns the user's reference.
     */
    private class RenameUser        implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                                                                                 {
                                                                                                     try   { getUserByName( root, args.getChild(1) ); throw new ElementAlreadyExistsException( args.getChild(1).stringValue() ); }

                                                                                                     catch ( NoSuchElementException nsee )
                                                                                                     {
                                                                                                         Element user = getUserByReference( root, args.getChild(0)) ;

                                                                                                         // Removes the old display name from "_map" while
                                                                                                         // getName still returns it; doing this after
                                                                                                         // _setName would miss the old entry.
                                                                                                         dissociateUserNameWithReference( root, user );

                                                                                                         ObjectStore.callMethod( user, "_setName", new ListElem().add( args.getChild(1).stringValue()) );

                                                                                                         // The store reference, which the rename leaves as it
                                                                                                         // was; it is re-mapped under the new display name.
                                                                                                         Element name = new StringElem( ObjectStore.getName( user ) );

                                                                                                         associateUserNameWithReference( root, user, name );

                                                                                                         // The payload is [reference, newName].
                                                                                                         ObjectStore.callMethod( root, "notifyObservers", new ListElem().add("renameUser").add( new ListElem().add( name ).add( args.getChild(1) ) ) );

                                                                                                         return name;
                                                                                                     }
                                                                                                 }
                                                                                               }
    /**
     * Group counterpart of RenameUser: args is [groupReference, newName], the old name entry is
     * dropped before _setName and the reference is mapped under the new name.
     */
    private class RenameGroup       implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                                                                                 {
                                                                                                     try   { getGroupByName( root, args.getChild(1) ); throw new ElementAlreadyExistsException( args.getChild(1).stringValue() ); }

                                                                                                     catch ( NoSuchElementException nsee )
                                                                                     {
                                                                  Element group = getGroupByReference( root, args.getChild(0)) ;

                                                                  dissociateGroupNameWithReference( root, group );

                                                                  ObjectStore.callMethod( group, "_setName", new ListElem().add( args.getChild(1).stringValue() ) );

                                                                  Element name = new StringElem( ObjectStore.getName( group ));

                                                                  associateGroupNameWithReference( root, group, name );

                                                                  // The payload is [reference, newName], as for
                                                                  // renameUser.
                                                                  ObjectStore.callMethod( root, "notifyObservers", new ListElem().add("renameGroup").add( new ListElem().add( name ).add( args.getChild( 1 ) ) ) );

                                                                  return name;
                                                                                     }
                                                                                                 }
                                                               }
    /**
     * Copies an existing user under a new name. args is [sourceReference, newName] with an
     * optional password at index 2. Returns the copy's reference.
     */
    private class CopyUser          implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                                               {
                                 try   { getUserByName( root, args.getChild(1)); throw new ElementAlreadyExistsException( args.getChild(1).stringValue() ); }

                                 catch ( NoSuchElementException nsee )
                                 {
                                     Element users = root.getChild( USERS );

                                     Element user = getUserByReference( root, args.getChild(0)) ;
                                     // The clone, not the source, is stored and renamed; the
                                     // source account and its map entry are left alone.
                                     user = (Element)user.clone();

                                     Element name = getNewUserName( root );
                                     // The copy gets a fresh "User:n" key from the counter, so it
                                     // never overwrites the source's entry.
                                     users.addChild( name.stringValue(), user );

                                     user = users.getChild( name.stringValue() );

                                     // The clone still carries the source's name until this call,
                                     // so associating before it would overwrite the source's
                                     // "_map" entry.
                                     ObjectStore.callMethod( user, "_setName", new ListElem().add( args.getChild(1).stringValue() ) );

                                     // Without a third argument this step's NoSuchElementException
                                     // is ignored and the copy proceeds.
                                     try   { ObjectStore.callMethod( user, "setPassword", new ListElem().add(args.getChild(2).stringValue()) ); }
                                     catch ( NoSuchElementException nsee_ ) { }

                                     // Called with null arguments once the copy is attached and
                                     // named, before its name is mapped and observers are told.
                                     ObjectStore.callMethod( user, "_registerGroups", null );

                                     name = new StringElem( ObjectStore.getName(user) );

                                     associateUserNameWithReference( root, user, name );

                                     ObjectStore.callMethod( root, "notifyObservers", new ListElem().add("newUser").add(name) );

                                     return name;
                                 }
                               }
                                                           }
    /**
     * Group counterpart of CopyUser without the password step: args is [sourceReference, newName];
     * the clone is stored under a fresh "Group:n" key, renamed, then mapped.
     */
    private class CopyGroup         implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                               {
                                 try   { getGroupByName( root, args.getChild(1)); throw new ElementAlreadyExistsException( args.getChild(1).stringValue() ); }

                                 catch ( NoSuchElementException nsee )
                                 {
                                     Element groups = root.getChild( GROUPS );

                                     Element grp = getGroupByReference( root, args.getChild(0)) ;
                                     grp = (Element)grp.clone();

                                     Element name = getNewGroupName( root );
                                     groups.addChild( name.stringValue(), grp );

                                     grp = groups.getChild( name.stringValue() );

                                     ObjectStore.callMethod( grp, "_setName", new ListElem().add( args.getChild(1).stringValue() ) );

                                     // Runs after the copy is attached and renamed, mirroring
                                     // _registerGroups in CopyUser.
                                     ObjectStore.callMethod( grp, "_registerUsers", null );

                                     name = new StringElem( ObjectStore.getName( grp ) );

                                     associateGroupNameWithReference( root, grp, name );

                                     ObjectStore.callMethod( root, "notifyObservers", new ListElem().add("newGroup").add(name) );

                                     return name;
                                 }
                               }
                                                          }

    /**
     * Deletes a user. args is [userReference]; returns the null element.
     */
    private class RemoveUser        implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                                          {
                                                              Element user = getUserByReference( root, args.getChild(0)) ;

                                                              // Runs while the user is still stored, before its
                                                              // map entry and child are removed.
                                                              ObjectStore.callMethod( user, "_unregisterGroups", null );

                                                              // Uses the user's current display name, so it must
                                                              // precede removal of the object.
                                                              dissociateUserNameWithReference( root, user );

                                                              // Removed by the element's own key, such as
                                                              // "User:3", not by its display name.
                                                              root.getChild( USERS ).removeChild( user.getName() );

                                                              // Observers receive the reference string that was
                                                              // passed in.
                                                              ObjectStore.callMethod( root, "notifyObservers", new ListElem().add( "removeUser" ).add( args.getChild(0).stringValue() ) );

                                                              return NullElem.getInstance();
                                                          }
							}
	/**
	 * Group counterpart of RemoveUser: unregisters the group's users, drops its name entry, then
	 * removes the "Group:n" child and notifies with the reference.
	 */
	private class RemoveGroup       implements Evaluatable { public Element eval( Element root, ListElem args)    throws ObjectStoreException
							{
							  Element group = getGroupByReference(root, args.getChild(0));

							  ObjectStore.callMethod(group, "_unregisterUsers", null);

							  dissociateGroupNameWithReference(root, group);

							  root.getChild(GROUPS).removeChild(group.getName());

							  ObjectStore.callMethod( root, "notifyObservers", new ListElem().add( "removeGroup" ).add( args.getChild(0).stringValue() ) );

							  return NullElem.getInstance();
							}
						      }
    /**
     * Looks a user up by display name in args[0] and returns its store reference; an unknown name
     * fails in the "_map" lookup.
     */
    private class GetUser           implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                                             {
                                                                 Element user = getUserByName( root, args.getChild(0) );

                                                                 return new StringElem( ObjectStore.getName(user));
                                                             }
                                                           }
    /**
     * Display name to reference for groups, as GetUser does for users.
     */
    private class GetGroup          implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                                             {
                                                                 Element group = getGroupByName( root, args.getChild(0) );

                                                                 return new StringElem( ObjectStore.getName(group));
                                                             }
                                                           }
    /**
     * Returns every value of the users "_map", that is one reference string per user, in the map's
     * iteration order.
     */
    private class GetUsers          implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                 {
                                     ListElem result = new ListElem();

                                     for ( ElementIterator i=root.getChild( USERS ).getChild("_map").iterator(); i.hasNext(); ) result.add( i.next() );

                                     return result;
                                 }
                                                           }
    /**
     * Same as GetUsers over the groups "_map".
     */
    private class GetGroups         implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                 {
                                     ListElem result = new ListElem();

                                     for ( ElementIterator i=root.getChild( GROUPS ).getChild("_map").iterator(); i.hasNext(); ) result.add( i.next() );

                                     return result;
                                 }
							   }
    /**
     * args is [adminName, password...]; the name is removed from args so verifyPassword sees only
     * the rest. Any ObjectStoreException, including an unknown admin name, yields false.
     */
    private class VerifyAdmin       implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                                             {
                                                                 try   { return ObjectStore.callMethod( getAdminByName( root, args.removeChild(0) ), "verifyPassword", args ); }

                                                                 catch ( ObjectStoreException oose ) { return BooleanElem.FALSE; }
                                                             }
                                                           }
    /**
     * Checks a local user's password. args is [name, password...]; the name is removed before
     * verifyPassword, so the remaining list goes to both verifyPassword and getPwdExpiryTime.
     */
    private class VerifyUser        implements Evaluatable { public Element eval( Element root, ListElem args )   throws ObjectStoreException
                                 {
                                     Element result = new MapElem();

                                     try
                                     {
                                         Element user = getUserByName( root, args.removeChild(0) );

                                         if ( ObjectStore.callMethod( user, "verifyPassword", args ).booleanValue() )
					 {
						// On a match the result of getPwdExpiryTime is returned in place of the
						// map built here.
						return ObjectStore.callMethod(user, "getPwdExpiryTime", args);
					 }
                                         else
                                         {
                                             // Reached only when the user exists but the password
                                             // does not match, hence the narrower message.
                                             result.addChild( "state", BooleanElem.FALSE );
                                             result.addChild( "message", new StringElem( "InvalidPassword" ) );
                                         }
                                     }

                                     catch ( ObjectStoreException oose )
                                     {
                                         // unknown user or other failure: report invalid credentials
                                         result.addChild( "state", BooleanElem.FALSE  );
                                         result.addChild( "message", new StringElem( "InvalidUserIdOrPassword"));
                                     }

                                     return result;
                                 }
							  }

	/**
	 * Verifies [name, password] against the directory set in the admin's settings. The admin's
	 * auth type selects an LDAP bind or a Kerberos login; any other value throws. Each path
	 * returns a map with "state" and, on failure, "message".
	 */
	private class VerifyLdapUser        implements Evaluatable { public Element eval( Element root_, ListElem args ) throws ObjectStoreException
								{
						     // Both arguments must be StringElem instances or the casts throw
						     // ClassCastException.
						     String user_name = ((StringElem)args.getChild(0)).stringValue();
						     String password = ((StringElem)args.getChild(1)).stringValue();
						     // Blank defaults; the Kerberos branch never sets server_addr,
						     // server_port or the keystore values.
						     String server_addr = "";
						     String server_port = "";
						     String authType = "";
						     String dnAttrib = "";
						     String base_dn = "";
						     String mvp_dn = "";
						     String mvp_passwd = "";
						     String ks_path = "";
						     String ks_password = "";

                                                      // The admin object holds all directory settings read
                                                      // below.
                                                      Element admin = ObjectStore.callMethod( "accounts", "getAdmin", args );
						      // get the authentication type
                                                      String auth_type = (ObjectStore.callMethod( admin.stringValue(), "getAuthType", new ListElem() )).stringValue();

						      // Matched after trimming and upper-casing, so " ldap " also selects
						      // this branch.
						      if ( auth_type.trim().toUpperCase().equals("LDAP"))
						      {
							  MapElem parameters = (MapElem)ObjectStore.callMethod( admin.stringValue(), "getLdapParameters", new ListElem() );
							  // Lowercased and trimmed before comparison. The same string then
							  // becomes the JNDI authentication mode of the admin dn's bind.
							  authType = (parameters.getChild("authType")).stringValue().trim().toLowerCase();
							  // Only these two modes are accepted; any other value reaches the
							  // throw in the else.
							  if ( authType.equals("anonymous") || authType.equals( "simple" ) )
							  {
							      // get the values of the parameters
							      server_addr = (parameters.getChild("serverAddress")).stringValue();
							      server_port = (parameters.getChild("port")).stringValue();
							      base_dn = (parameters.getChild("baseDN")).stringValue();
							      dnAttrib = (parameters.getChild("userAttribute")).stringValue();
							      mvp_dn = (parameters.getChild("mvpDN")).stringValue();
							      mvp_passwd = (parameters.getChild("mvpPassword")).stringValue();

							      // check if ssl is enabled
							      Element isSecure = ObjectStore.callMethod( admin.stringValue(), "getSSLStatus", new ListElem() );

							      // if ssl is enabled set ks path and ks password
							      if ( isSecure.booleanValue())
							      {
								  // The configured keystore is a file name only; it is resolved
								  // inside the working directory's "ldapdata" folder.
								  String ks_file_name = ObjectStore.callMethod( admin.stringValue(), "getKeystoreFilepath", new ListElem() ).stringValue();
								  // For example a workingDir of /opt/w and a file trust.jks give
								  // /opt/w, the separator, ldapdata, the separator and trust.jks.
								  ks_path = Parameter.get("directories.workingDir") + File.separator + "ldapdata" + File.separator + ks_file_name;

								  ks_password = ObjectStore.callMethod( admin.stringValue(), "getKeystorePassword", new ListElem() ).stringValue();
							      }

							      // first authenticate the admin, if an admin dn is configured
							      if ( mvp_dn.trim().length() != 0 )
							      {
								  // A null dnAttrib makes authenticateOnLdapServer use mvp_dn as
								  // the full bind DN, and the configured authType decides whether
								  // the admin bind is anonymous or simple.
								  Element mvp_error_map = authenticateOnLdapServer(server_addr, server_port, base_dn, authType, null, mvp_dn, mvp_passwd, isSecure.booleanValue(),
														   ks_path, ks_password);
								  // A failed admin bind ends the check with its own map, and the
								  // user bind is never tried.
								  boolean mvp_success = mvp_error_map.getChild("state").booleanValue();
								  if (!mvp_success)
								  {
								      return mvp_error_map;
								  }
							      }

							      // an empty password would make the server perform an unauthenticated bind
							      if ( password == null || password.length() == 0 )
							      {
								  return new MapElem().add( "state", BooleanElem.FALSE ).add( "message", new StringElem( "VerifyLDAPAuthenticationParams") );
							      }

							      // The user is bound as dnAttrib=escaped name under base_dn, with a
							      // simple bind in either mode, as an anonymous one never checks the
							      // password. The result map is returned to the caller as is.
							      Element user_error_map = authenticateOnLdapServer(server_addr, server_port, base_dn, "simple", dnAttrib,
														user_name, password, isSecure.booleanValue(), ks_path, ks_password);
							      // On success the map holds only "state" true.
							      return user_error_map;
							  }
							  else
							  {
							      // Raised when the LDAP authType is neither anonymous nor simple.
							      throw new ObjectStoreException( " No Valid Authorization Type Provided ");
							  }
						      }
						      else if ( auth_type.trim().toUpperCase().equals("KERBEROS") )
						      {
							  MapElem parameters = (MapElem)ObjectStore.callMethod( admin.stringValue(), "getKerberosConfiguration", new ListElem() );

							  // Trimmed and upper-cased, so "gssapi" also matches.
							  authType = (parameters.getChild("authType")).stringValue().trim().toUpperCase();
							  if ( authType.equals("GSSAPI") )
							  {
							      mvp_dn = (parameters.getChild("mvpDN")).stringValue();
							      mvp_passwd = (parameters.getChild("mvpPassword")).stringValue();

							      // Names a login configuration file; its path is built below next
							      // to the Kerberos file.
							      String login_conf_name = (parameters.getChild("loginConfFilename")).stringValue();

							      // on AIX use the AIX specific login configuration instead of
							      // the one specified in the configuration
							      String os = System.getProperty("os.name");
							      // On an os.name starting with AIX, the AIX-specific file name
							      // from the same settings replaces it.
							      if ( os.startsWith("AIX") )
							      {
								  login_conf_name = (parameters.getChild("loginConfFilename_AIX")).stringValue();
							      }
							      // Both files sit in the working directory's "ldapdata" folder,
							      // like the LDAP keystore.
							      String login_conf_pathname = Parameter.get("directories.workingDir") + File.separator + "ldapdata" +
								  File.separator + login_conf_name;
							      String kerberos_conf_pathname = Parameter.get("directories.workingDir") + File.separator + "ldapdata" +
								  File.separator + (parameters.getChild("kerberosConfFilename")).stringValue();


							      // first authenticate the admin, if an admin dn is configured
							      if ( mvp_dn.trim().length() != 0 )
							      {
								  // server_addr and server_port are still the empty defaults here;
								  // authenticateOverSASL does not read them.
								  Element mvp_error_map = authenticateOverSASL(server_addr, server_port, authType, mvp_dn, mvp_passwd.toCharArray(),
													       login_conf_pathname, kerberos_conf_pathname);

								  boolean mvp_success = mvp_error_map.getChild("state").booleanValue();
								  if (!mvp_success)
								  {
								      return mvp_error_map;
								  }
							      }

							      // The user logs in with the same login and Kerberos files as the
							      // admin.
							      Element user_error_map = authenticateOverSASL(server_addr, server_port, authType, user_name, password.toCharArray(),
													    login_conf_pathname, kerberos_conf_pathname);
							      return user_error_map;
							  }
							  else
							  {
							      // Raised when the Kerberos authType is anything but GSSAPI.
							      throw new ObjectStoreException( " No Valid Authorization Type Provided ");
							  }
						      }
						      else
						      {
							  // Raised when the admin's auth type is neither LDAP nor KERBEROS.
							  throw new ObjectStoreException( " No Valid Authorization Method Provided ");
						      }

								}
					    }
//------------------------------------------------------------------------OLS+

    private class Observer          implements Evaluatable { public Element eval( Element root, ListElem args )  throws ObjectStoreException { return NullElem.getInstance(); } }

    /**
     * Writes a text dump of the admin, every user with its groups and every group with its users
     * to the PrintWriter wrapped in args[0]; returns the null element.
     */
    private class Snapshot          implements Evaluatable { public Element eval( Element root, ListElem args )  throws ObjectStoreException
                                                             {
								  // args[0] must wrap a PrintWriter as its objectValue, or the
								  // cast throws ClassCastException.
								  PrintWriter pw = (PrintWriter)args.getChild(0).objectValue();
								  // Calling getAdminReference here may create the admin if none
								  // exists yet.
								  String adminRef = (getAdminReference(root)).stringValue();

								  (ObjectStore.callMethod( adminRef, "getPassword", new ListElem() )).stringValue();

								  pw.println();
								  // An empty reference string prints "<no accounts>" and skips
								  // both lists.
								  if ( adminRef.length() == 0 )
								  {
								      pw.println("<no accounts>");
								  }
								  else
								  {
								      pw.println("admin: " + ((ObjectStore.callMethod( adminRef, "getName", new ListElem() )).stringValue()));
								      pw.println();
								      // The users "_map" values are reference strings, resolved
								      // one by one through getName.
								      Element userHash = root.getChild(USERS).getChild("_map");
								      if ( userHash.iterator().hasNext() )
								      {
									  pw.println("users:");
									  // Entries are numbered from 1 and padded with Format.pad to
									  // width 3.
									  int i = 1;
									  for ( ElementIterator j = userHash.iterator(); j.hasNext(); )
									  {
									          Element thisElement = j.next();
									          String userReference = thisElement.stringValue();
									          String user = (ObjectStore.callMethod( userReference, "getName", new ListElem() )).stringValue();
									      pw.println("  " + Format.pad( Integer.toString( i ), ' ', 3, true ) + " '" + user + "'");

									      // Each user's getGroups result is iterated as group
									      // references whose names are printed.
									      Element groups = ObjectStore.callMethod( userReference, "getGroups", new ListElem() );

									      if ( groups.iterator().hasNext() )
									      {
										  pw.println("        " + user + " is a member of the following groups:");

										  for ( ElementIterator k = groups.iterator(); k.hasNext(); )
										  {
										          Element groupElement = k.next();
										          String group = groupElement.stringValue();
											  pw.println("          " + (ObjectStore.callMethod( group, "getName", new ListElem() )).stringValue());
										      }
										 }
									      else
									      {
										  pw.println("        " + user + " is a member of no groups");
									      }

									      // Incremented per user, so numbering follows the map's
									      // iteration order.
									      i++;
									  }
								      }
								      else
								      {
									  pw.println("<no users>");
								      } // endif users.iterator().hasNext

								      pw.println();

								      // Same layout as the users block, but each group lists its
								      // members.
								      Element groupHash = root.getChild(GROUPS).getChild("_map");

								      if ( groupHash.iterator().hasNext() )
								      {
									  pw.println("groups:");
									  int i = 1;

									  for ( ElementIterator j = groupHash.iterator(); j.hasNext(); )
									  {
									          Element groupElement = j.next();
                                                                                                                                    String group = groupElement.stringValue();
                                                                                                                                 String grp = (ObjectStore.callMethod( group, "getName", new ListElem() )).stringValue();

									      pw.println("  " + Format.pad( Integer.toString( i ), ' ', 3, true ) + " '" + grp + "'");

									      // Each element of getUsers is taken as a user reference
									      // and resolved to a name.
									      Element usr = ObjectStore.callMethod( group, "getUsers", new ListElem() );

									      if ( usr.iterator().hasNext() )
									      {
										  pw.println("        " + grp + " contains the following users:");

										  for ( ElementIterator k = usr.iterator(); k.hasNext(); )
										  {
										          Element userElement = k.next();
                                                                                                                                    String userReference = userElement.stringValue();
                                                                                                                                 pw.println("          " + (ObjectStore.callMethod( userReference, "getName", new ListElem() )).stringValue());
										      }
										  }
									      else
									      {
										  pw.println("        " + grp + " contains no users");
									      }

									      i++;
									  }
								      }
								      else
								      {
									  pw.println("<no groups>");
								      } // endif groups.iterator().hasNext
								  } // endif ( adminRef.length == 0 )

								  return NullElem.getInstance();
                                                             }
                                                           }

    /**
     * Writes each entry of the "_sessions" store attribute, with its connection address, logged-in
     * user and device names, to the PrintWriter in args[0].
     */
    private class SessionSnapshot   implements Evaluatable { public Element eval( Element root, ListElem args )  throws ObjectStoreException
                                                             {
								PrintWriter pw = (PrintWriter)args.getChild(0).objectValue();
								// Each child is keyed by session id and holds at least an
								// "address" child.
								Element attribute = ObjectStore.getAttribute("_sessions");

								if ( attribute.iterator().hasNext() )
								{
								    ElementIterator i = attribute.iterator();

								    for ( ; i.hasNext(); )
								    {
									pw.println();
									// nextName reads the key before next() fetches the entry's
									// value.
									String session = i.nextName();
									Element entry = i.next();

									    pw.println(session);

									pw.println("    connection:  " + entry.getChild("address").stringValue());

									// Admin sessions are recognized by the flag alone, since
									// SetCurrentUser records admins only in the generic table.
									if ( entry.hasChild("isAdmin") )
									{
									    Element admin = ObjectStore.callMethod( root, "getAdmin", new ListElem() );

									    pw.println("    user:  " + (ObjectStore.callMethod( admin.stringValue(), "getName", new ListElem() )).stringValue());
									}
									else
									{
									    try
									    {
										// A session with no entry in _sessionUserTable is skipped
										// by the NoSuchElementException catch and prints no user
										// line.
										Element user = getUserSession( session );

										pw.println("    user:  " + (ObjectStore.callMethod( user.stringValue(), "getName", new ListElem() )).stringValue());
									    }
									    catch ( NoSuchElementException nsee ) {}
									} // endif entry.hasChild("isAdmin")

									// Only the device names are printed.
									if ( entry.hasChild("_devices") )
									{
									  pw.println("    devices:");

										for ( ElementIterator j = entry.getChild("_devices").iterator(); j.hasNext(); )
										{
										  pw.println("        " + j.nextName());

										  // Paired with nextName as in the outer loop; the value
										  // itself is not used.
										  j.next();
										}
									} // endif entry.hasChild("_devices")
								    }
								}
								else
								{
								    pw.println();
								    pw.println("<no sessions>");
								} // endif attribute.iterator().hasNext()

								pw.println();

								return NullElem.getInstance();
                                                             }
                                                           }

  /**
   * Returns the next "Admin:n" key and bumps the admin counter; used only when the admin is first
   * created.
   */
  private static Element getAdminName( Element root )
  {
    return getNewAccountName( root, ADMIN, ADMIN_NAME );
  }

  private static Element getNewUserName( Element root )
  {
    return getNewAccountName( root, USERS, USER_NAME );
  }

  private static Element getNewGroupName( Element root )
  {
    return getNewAccountName( root, GROUPS, GROUP_NAME );
  }

  /**
   * Reads the section's "_count", stores count+1 and returns the base plus the old count. With
   * _count 2 in "_groups" this returns "Group:2" and leaves 3 stored, so keys start at 0 and are
   * never reused.
   */
  private static Element getNewAccountName( Element root, String accountTypeStr, String accountNameBase )
  {
    Number count = root.getChild(accountTypeStr).getChild("_count").numberValue();

    // The counter is replaced as a new NumberElem built from a long.
    NumberElem newCount = new NumberElem( new Long( count.longValue() + 1 ) );
    root.getChild( accountTypeStr ).setChild( "_count", newCount );

    return new StringElem( accountNameBase + count.longValue() );
  }

  private static Element getAdminByName( Element root, Element name )
  {
    return getAccountByName( root, name, ADMIN );
  }

  private static Element getUserByName( Element root, Element name )
  {
    return getAccountByName( root, name, USERS );
  }

  private static Element getGroupByName( Element root, Element name )
  {
    return getAccountByName( root, name, GROUPS );
  }

  /**
   * Two-step lookup: display name to reference in the section's "_map", then reference to the
   * object in the store.
   */
  private static Element getAccountByName( Element root, Element name, String accountTypeStr )
  {
    return getAccountByReference( root.getChild( accountTypeStr ).getChild( "_map" ).getChild( name.stringValue() ));
  }

  /**
   * The root parameter is unused by all three reference lookups; the reference alone identifies
   * the object.
   */
  private static Element getAdminByReference( Element root, Element ref )
  {
    return getAccountByReference( ref );
  }

  private static Element getUserByReference( Element root, Element ref )
  {
    return getAccountByReference( ref );
  }

  private static Element getGroupByReference( Element root, Element ref )
  {
    return getAccountByReference( ref );
  }

  /**
   * Resolves a reference string to its object through the store.
   */
  private static Element getAccountByReference( Element ref )
  {
    return ObjectStore.getObject( ref.stringValue() );
  }

  private static void associateAdminNameWithReference( Element root, Element admin, Element ref )
  {
    associateAccountNameWithReference( root, admin, ref, ADMIN );
  }

  private static void associateUserNameWithReference( Element root, Element user, Element ref )
  {
    associateAccountNameWithReference( root, user, ref, USERS );
  }

  private static void associateGroupNameWithReference( Element root, Element group, Element ref )
  {
    associateAccountNameWithReference( root, group, ref, GROUPS );
  }

  /**
   * Maps the account's current display name, read with getName, to ref. Call it only after any
   * _setName, or the old name is stored.
   */
  private static void associateAccountNameWithReference( Element root, Element account, Element ref, String accountTypeStr )
  {
    Element name = ObjectStore.callMethod( account, "getName", null );

    root.getChild( accountTypeStr ).getChild( "_map" ).addChild( name.stringValue(), ref );
  }

  private static void dissociateAdminNameWithReference( Element root, Element admin )
  {
    dissociateAccountNameWithReference( root, admin, ADMIN );
  }

  private static void dissociateUserNameWithReference( Element root, Element user )
  {
    dissociateAccountNameWithReference( root, user, USERS );
  }

  private static void dissociateGroupNameWithReference( Element root, Element group )
  {
    dissociateAccountNameWithReference( root, group, GROUPS );
  }

  /**
   * Removes the "_map" entry for the account's current display name; call it before _setName so
   * the old entry is the one removed.
   */
  private static void dissociateAccountNameWithReference( Element root, Element account, String accountTypeStr )
  {
    Element name = ObjectStore.callMethod( account, "getName", null );

    root.getChild( accountTypeStr ).getChild( "_map" ).removeChild( name.stringValue() );
  }

  /**
   * Only SetCurrentUser's user branch fills this table, which GetCurrentUser and SessionSnapshot
   * read.
   */
  private static void setSessionUser( String sessionID, Element user )
  {
    _sessionUserTable.addChild( sessionID, user );
  }

  private static void setSessionGenericUser( String sessionID, Element user )
  {
    _sessionGenericUserTable.addChild( sessionID, user );
  }

  /**
   * Reads the user recorded for a session; SessionSnapshot treats a missing one as no user.
   */
  private static Element getUserSession( String sessionId )
  {
    return _sessionUserTable.getChild( sessionId );
  }

  /**
   * A NullElem child named "isAdmin" marks the session; only its presence is checked elsewhere.
   */
  private static void setSessionAdminFlag( String sessionId )
  {
    ObjectStore.getAttribute("_sessions").getChild(sessionId).addChild( "isAdmin", NullElem.getInstance());
  }

  /**
   * Removing a flag that is absent is ignored.
   */
  private static void removeSessionAdminFlag( String sessionId )
  {
    try   { ObjectStore.getAttribute("_sessions").getChild(sessionId).removeChild( "isAdmin" ); }
    catch ( NoSuchElementException nsee  ) {}
  }

  /**
   * Clears the session's user entry and admin flag; the generic user table is left as is and
   * overwritten by SetCurrentUser instead.
   */
  private static void removeSession( String sessionId )
  {
    try   { _sessionUserTable.removeChild( sessionId ); }
    catch ( NoSuchElementException nsee_ ) {}

    removeSessionAdminFlag( sessionId );
  }

  /**
   * Session id to user reference, set only for non-admin logins; static, so shared by all
   * instances in the process.
   */
  static MapElem _sessionUserTable = new MapElem();
  /**
   * Session id to whoever last logged in, admin or user, or an empty string after a failed login.
   */
  static MapElem _sessionGenericUserTable = new MapElem();

  /**
   * Root child names of the three account sections, each holding "_count" and "_map".
   */
  private static final String ADMIN = "_admin";
  /**
   * Key prefixes joined with a counter value by getNewAccountName, such as "User:0".
   */
  private static final String ADMIN_NAME = "Admin:";
  private static final String USERS = "_users";
  private static final String GROUPS = "_groups";
  private static final String USER_NAME = "User:";
  private static final String GROUP_NAME = "Group:";

  // LDAP related
  private static Element authenticateOnLdapServer( String server_addr, String server_port, String base_dn, String auth_type,
						   String dnAttrib, String user_name, String password, boolean is_secure,
						   String ks_path, String ks_password)
  {

      // With dnAttrib "uid", user "a,b" and base "dc=x" the DN is "uid=a\,b,dc=x"; Rdn.escapeValue
      // escapes the comma so the name stays one attribute value. A null name is joined as the text
      // "null".
      String user_dn = null;
      if ( dnAttrib != null )
	  user_dn = dnAttrib + "=" + ( user_name == null ? user_name : Rdn.escapeValue( user_name ) ) + "," + base_dn;
      else // when the user name which is in the fully qualified form is passed directly
	  user_dn = user_name;

      // The URL scheme stays ldap even for SSL; encryption comes from the security protocol set
      // below.
      String url = "ldap://" + server_addr + ":" + server_port + "/";

      Hashtable env = new Hashtable();
      env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
      env.put( Context.PROVIDER_URL, url );

      // The trust store is set through JVM-wide system properties, so it affects every later SSL
      // connection in the process, not just this one.
      if ( is_secure )
      {
	  System.setProperty( "javax.net.ssl.trustStore", ks_path );
	  System.setProperty( "javax.net.ssl.trustStorePassword", ks_password );
	  env.put( Context.SECURITY_PROTOCOL, "ssl" );
      }

      // Credentials go into the environment, so the bind happens when the InitialDirContext is
      // created.
      env.put( Context.SECURITY_AUTHENTICATION, auth_type );
      env.put( Context.SECURITY_PRINCIPAL, user_dn );
      env.put( Context.SECURITY_CREDENTIALS, password );

      DirContext ctx = null;

      try
      {
	  // The inner try catches the two bind-time subclasses of NamingException so they get their
	  // own messages before the outer NamingException catch sees them.
	  try
	  {
	      ctx = new InitialDirContext( env );
	  }
	  catch ( AuthenticationException e )
	  {
	      e.printStackTrace();
	      return
		  new MapElem().add( "state", BooleanElem.FALSE ).add( "message", new StringElem( "VerifyLDAPAuthenticationParams") );
	  }
	  catch ( CommunicationException e )
	  {
	      e.printStackTrace();
	      return
		  new MapElem().add( "state", BooleanElem.FALSE ).add( "message", new StringElem( "VerifyLDAPAuthenticationServer") );
	  }

	  boolean valid = true;
	  // After the bind, the entry at user_dn is read back; an empty attribute set is counted as a
	  // failure.
	  Attributes attributes = ctx.getAttributes( user_dn );
	  if ( attributes.size() == 0 )
	      valid = false;

	  if ( !valid )
	  {
	      throw new NamingException( "Mismatch in authentication type between Markvision and LDAP server" );
	  }

	  return new MapElem().add( "state", BooleanElem.TRUE );
      }
      catch ( NamingException e )
      {
	  e.printStackTrace();
	  return
	      new MapElem().add( "state", BooleanElem.FALSE ).add( "message", new StringElem( "VerifyLDAPAuthenticationServer") );
      }
      finally
      {
	  if ( ctx != null )
	      try { ctx.close(); } catch ( NamingException e ) {}
      }
  }

  // Kerberos related
  private Element authenticateOverSASL( String server_addr, String server_port, String auth_type,
						   String user_name, char[] password,
						   String login_conf_pathname, String kerberos_conf_pathname)
  {
      // Both settings are JVM-wide system properties and are rewritten on every call.
      System.setProperty( "java.security.auth.login.config",login_conf_pathname );
      System.setProperty( "java.security.krb5.conf",kerberos_conf_pathname );

      LoginContext lc=null;
      try {
	  // Creating the context fails when the configuration has no usable "Account" entry; that gets
	  // the same message as a failed login.
	  lc = new LoginContext("Account", new SampleCallbackHandler(user_name, password));
      }
      catch (LoginException le) {
	  le.printStackTrace();
	  return
	      new MapElem().add( "state", BooleanElem.FALSE ).add( "message", new StringElem( "VerifyKerberosAuthentication") );
      }
      // attempt authentication
      try {
	  // login() performs the actual Kerberos authentication; success returns a map with only
	  // "state" true.
	  lc.login();
      }
      catch (LoginException le) {
	  le.printStackTrace();
	  return
	      new MapElem().add( "state", BooleanElem.FALSE ).add( "message", new StringElem( "VerifyKerberosAuthentication") );
      }

      return
	  new MapElem().add( "state", BooleanElem.TRUE );
  }

    public static boolean isAdminInitialized()
    {
        return _adminInitialized;
    }

    /**
     * First call finds or creates the admin; later calls return the cached reference.
     */
    public static Element getAdminReference( Element root )
    {
        if ( !isAdminInitialized() ) initializeAdmin( root );

        return _adminReference;
    }

    /**
     * With an admin "_count" of 0, creates an "Admin" from two empty strings, stores it under
     * "Admin:0" and maps its name. Otherwise takes the first value of the admin "_map" as the
     * reference.
     */
    private static void initializeAdmin( Element root )
    {
        if ( root.getChild(ADMIN).getChild("_count").intValue() == 0 )
        {
            // The two empty strings are the constructor arguments for the new admin.
            Element admin = ObjectStore.instantiate( "Admin", new ListElem().add( "" ).add( "" ) );

            root.getChild(ADMIN).addChild( getAdminName(root).stringValue(), admin );

            // The reference is the store name of the created element, the same form the user and
            // group maps hold.
            _adminReference = new StringElem( ObjectStore.getName(admin) );

            associateAdminNameWithReference( root, admin, _adminReference );
        }
        else
        {
            ElementIterator i = root.getChild(ADMIN).getChild("_map").iterator();

            // Assumes the admin "_map" has at least one entry when the counter is non-zero.
            _adminReference = i.next();
        }

        // Set only after the reference is assigned, so the next getAdminReference call skips this
        // method.
        _adminInitialized = true;
    }

  //------------------------------------------------------------------------NOLS-

    public Account( ListElem init )
    {
        // init[0] is the command name, matched exactly with case; an unmatched name leaves
        // _command null.
        String command = init.getChild(0).stringValue();

        if      ( command.equals( "GetAccounts"        ) ) { _command = this.new GetAccounts(); }
        else if ( command.equals( "SetCurrentUser"     ) ) { _command = this.new SetCurrentUser(); }
        else if ( command.equals( "GetCurrentUser"     ) ) { _command = this.new GetCurrentUser(); }
        else if ( command.equals( "setAdmin"           ) ) { _command = this.new SetAdmin(); }
        else if ( command.equals( "getAdmin"           ) ) { _command = this.new GetAdmin(); }
        else if ( command.equals( "newUser"            ) ) { _command = this.new NewUser(); }
        else if ( command.equals( "newGroup"           ) ) { _command = this.new NewGroup(); }
        else if ( command.equals( "renameUser"         ) ) { _command = this.new RenameUser(); }
        else if ( command.equals( "renameGroup"        ) ) { _command = this.new RenameGroup(); }
        else if ( command.equals( "copyUser"           ) ) { _command = this.new CopyUser(); }
        else if ( command.equals( "copyGroup"          ) ) { _command = this.new CopyGroup(); }
        else if ( command.equals( "removeUser"         ) ) { _command = this.new RemoveUser(); }
        else if ( command.equals( "removeGroup"        ) ) { _command = this.new RemoveGroup(); }
        else if ( command.equals( "getUser"            ) ) { _command = this.new GetUser(); }
        else if ( command.equals( "getGroup"           ) ) { _command = this.new GetGroup(); }
        else if ( command.equals( "getUsers"           ) ) { _command = this.new GetUsers(); }
        else if ( command.equals( "getGroups"          ) ) { _command = this.new GetGroups(); }
        else if ( command.equals( "verifyAdmin"        ) ) { _command = this.new VerifyAdmin(); }
        else if ( command.equals( "verifyUser"         ) ) { _command = this.new VerifyUser(); }
	else if ( command.equals( "verifyLdapUser"     ) ) { _command = this.new VerifyLdapUser(); }
        else if ( command.equals( "_observer"          ) ) { _command = this.new Observer(); }

        else if ( command.equals( "snapshot"           ) ) { _command = this.new Snapshot(); }
        else if ( command.equals( "sessionSnapshot"    ) ) { _command = this.new SessionSnapshot(); }
    }

    /**
     * Builds a newUser command without running it, then waits for console input via Debug.
     */
    public static void main( String[] args )
    {
      System.out.println( "In Account() main..." );

        new Account( new ListElem().add( "newUser" ) );

        Debug.waitForInput( null );
    }

    /**
     * Forwards root and args unchanged to the command chosen in the constructor.
     */
    public Element eval( Element root, ListElem args )   throws ObjectStoreException { return _command.eval( root, args ); }

    private Evaluatable _command;

    /**
     * Static, so the first getAdminReference call in the process decides the cached admin for all
     * instances.
     */
    private static boolean  _adminInitialized = false;
    private static Element  _adminReference;
}
