/*
 * Returns the registered-plugins element, optionally turned into a public view. When the
 * constructor's first argument is true, eval strips private registration data and rewrites each
 * plugin's "mvp_client" component paths into URLs built from the plugin id and file name. The
 * element returned by Util.getRegisteredPlugins is edited in place before being returned.
 */
package pluginManager;

import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;

import java.util.Enumeration;

public final class GetPluginInfo extends OperationElem
{
  /**
   * Taken from args[0]; true selects the public view.
   */
  private final boolean _public;

  public final Element eval(final Element context, final ListElem state)
  {
    Element pluginInfo = Util.getRegisteredPlugins();
    if (_public)
      pluginInfo = preparePublicData(pluginInfo);

    return pluginInfo;
  }

  private Element preparePublicData(Element pluginInfo)
  {
    RegistrationTemplate.removePrivateData(pluginInfo);
    transformClientResourcesToUrls(pluginInfo);
    return pluginInfo;
  }

  private void transformClientResourcesToUrls(Element pluginInfo)
  {
    // Child names are plugin unique ids as strings. PluginComponents parses each one back to an
    // int when building URLs.
    final Enumeration plugins = pluginInfo.getChildNames(); // indexed-by-plugin
    while (plugins.hasMoreElements()) {
      PluginComponents components = new PluginComponents((String) plugins.nextElement(), pluginInfo);
      if (components.hasClientComponents()) components.transformClientComponents();
    }
  }

  public GetPluginInfo(final ListElem args)
  {
    _public = args.getChild(0).booleanValue();
  }

  private static final class PluginInfoContract
  {
    public static void checkContractContents(Element pluginInfo)
    {
    }

    public static void checkStringMember(Element values, String key)
    {
    }

    PluginInfoContract() {}
  }

  private static final class PluginComponents
  {
    private static final char SEPARATOR_CHAR = '/';
    private static final String CLIENT_COMPONENTS = "mvp_client";

    private final String _uniqueId;
    private final Element _pluginComponents;

    public PluginComponents(String key, Element plugins)
    {
      _uniqueId = key;
      // Points at the plugin's "components" element, so the setChild calls below change the plugin
      // info itself.
      _pluginComponents = plugins.getChild(key).getChild("components");
    }

    public boolean hasClientComponents()
    {
      return _pluginComponents.hasChild(CLIENT_COMPONENTS);
    }

    public void transformClientComponents()
    {
      // clientComponents is a ListElem of StringElem children
      // filter to get the underlying client filenames

      Element clientComponents = _pluginComponents.getChild(CLIENT_COMPONENTS);
      int numChildren = clientComponents.getNumChildren();
      for (int i=0; i<numChildren; i++) {
        String component = clientComponents.getChild(i).stringValue();

        // Keeps the text after the last '/', so "client/lib/app.jar" gives "app.jar". A path with
        // no '/' has lastIndexOf -1 and is kept whole.
        String filename = component.substring(component.lastIndexOf(SEPARATOR_CHAR) + 1);
        // A non-numeric plugin key would throw NumberFormatException here.
        String urlForm = WebServerInterface.toUrlString(Integer.parseInt(_uniqueId), filename);
        clientComponents.setChild(i, new StringElem(urlForm));
      }
    }
  }
}
