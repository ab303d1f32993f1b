package accounts;

import core.BooleanElem;
import core.Element;
import core.Evaluatable;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

/**
 * The commands of a user account that are not the admin's (name, password and last login are
 * bound to Admin's commands). A user lists the references of its groups in "_groups", and each
 * group lists its users in "_users".
 */
public class User extends OperationElem {
  private Evaluatable _command;

  public User(ListElem args) {
    String command = args.getChild(0).stringValue();

    if(command.equals("instantiate"))
      _command = new Instantiate();
    else if(command.equals("getPwdExpiryTime"))
      _command = new GetPwdExpiryTime();
    else if(command.equals("getGroups"))
      _command = new GetMembers("_groups");
    else if(command.equals("registerGroups"))
      _command = new Register("_groups","_users",true);
    else if(command.equals("unregisterGroups"))
      _command = new Register("_groups","_users",false);
  }

  public Element eval(Element context, ListElem args) throws ObjectStoreException {
    return _command.eval(context,args);
  }

  /**
   * Adds (or removes) this account's reference to the member list of each account it lists.
   */
  static class Register implements Evaluatable {
    private final String _mine, _theirs;
    private final boolean _add;

    Register(String mine, String theirs, boolean add) {
      _mine = mine;
      _theirs = theirs;
      _add = add;
    }

    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      String self = ObjectStore.getName(thisObject);
      Element others = thisObject.getChild(_mine);

      for(int i = 0; i < others.getNumChildren(); i++) {
        ListElem members = (ListElem)ObjectStore.getObject(others.getChild(i).stringValue()).getChild(_theirs);
        int at = indexOf(members,self);

        if(_add && at < 0)
          members.add(self);
        else if(!_add && at >= 0)
          members.removeChild(at);
      }

      return NullElem.getInstance();
    }
  }

  static int indexOf(Element list, String ref) {
    for(int i = 0; i < list.getNumChildren(); i++)
      if(list.getChild(i).stringValue().equals(ref))
        return i;
    return -1;
  }

  static class GetMembers implements Evaluatable {
    private final String _list;

    GetMembers(String list) {
      _list = list;
    }

    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      return thisObject.getChild(_list);
    }
  }

  private class Instantiate implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      thisObject.addChild("_name",new StringElem(args.getChild(0).stringValue()));
      thisObject.addChild("_password",new StringElem(args.getNumChildren() > 1 ? args.getChild(1).stringValue() : ""));
      thisObject.addChild("_groups",new ListElem());

      return NullElem.getInstance();
    }
  }

  /**
   * Passwords do not expire: a verified password always gives state TRUE.
   */
  private class GetPwdExpiryTime implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      return new MapElem().add("state",BooleanElem.TRUE);
    }
  }
}
