package deviceFactory;

import core.Element;
import core.ListElem;
import core.OperationElem;

/**
 * Folder.getDevices: the names of the devices put into the folder (its list "devices").
 */
public final class GetFolderDevices extends OperationElem
{
    public Element eval(Element folder, ListElem args)
    {
        return folder.getChild("devices");
    }
}
