package commands;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import java.io.Serializable;

/**
 * The Xmlvm table (globals XmlVmMap: setting name -> {objName, attribName, type}) for devices
 * that are not GN. Type letters as in ProcessXmlvmGn: R readable, W writeable, N integer, S string.
 */
final class ProcessXmlvm implements Serializable
{
  private static String XML_MAP_NAME = "XmlVmMap";

  public static final boolean isXmlvmInteger(String type)
  {
    return type.indexOf(ProcessXmlvmGn.IS_INTEGER) >= 0;
  }

  public static final boolean isXmlvmString(String type)
  {
    return type.indexOf(ProcessXmlvmGn.IS_STRING) >= 0;
  }

  public Element findAttributeByName(Element conn, String name, String type)
    throws NoSuchElementException
  {
    Element attribute = ObjectStore.getAttribute(XML_MAP_NAME).getChild(name);
    if (type != null && attribute.getChild("type").stringValue().indexOf(type) < 0)
      throw new NoSuchElementException("findAttributeByName() not valid type " + type);
    return attribute;
  }

  /**
   * getAttribute and callMethod getvalue are reads; setAttribute and callMethod setvalue writes.
   */
  public boolean isRead(Command cmd)
  {
    String methodName = (String) cmd.getAttribute("methodName");
    if ("callMethod".equals(methodName))
    {
      String method = (String) cmd.getAttribute("method");
      if ("getvalue".equals(method)) return true;
      if ("setvalue".equals(method)) return false;
    }
    else if ("getAttribute".equals(methodName)) return true;
    else if ("setAttribute".equals(methodName)) return false;

    throw new ObjectStoreException("Illegal condition in ProcessXmlvm->isRead(). methodName=" + methodName);
  }

  /**
   * The reply data as the Xmlvm value: a boolean becomes 1 or 0.
   */
  public Element dataToXmlvmFormat(Element conn, Element cmd)
  {
    Element data = cmd.getChild("data");
    if (data instanceof BooleanElem)
      return new IntegerElem(data.booleanValue() ? 1 : 0);
    return data;
  }
}
