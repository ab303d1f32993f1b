package accounts;

import core.Element;
import core.Evaluatable;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

/**
 * The commands of a group that are not the admin's (name is bound to Admin's commands). "_users"
 * lists the references of its users; see User.
 */
public class Group extends OperationElem {
  private Evaluatable _command;

  public Group(ListElem args) {
    String command = args.getChild(0).stringValue();

    if(command.equals("instantiate"))
      _command = new Instantiate();
    else if(command.equals("getUsers"))
      _command = new User.GetMembers("_users");
    else if(command.equals("registerUsers"))
      _command = new User.Register("_users","_groups",true);
    else if(command.equals("unregisterUsers"))
      _command = new User.Register("_users","_groups",false);
  }

  public Element eval(Element context, ListElem args) throws ObjectStoreException {
    return _command.eval(context,args);
  }

  private class Instantiate implements Evaluatable {
    public Element eval(Element thisObject, ListElem args) throws ObjectStoreException {
      thisObject.addChild("_name",new StringElem(args.getChild(0).stringValue()));
      thisObject.addChild("_users",new ListElem());

      return NullElem.getInstance();
    }
  }
}
