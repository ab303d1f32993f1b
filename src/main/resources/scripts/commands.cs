# Commands to devices and their transport (packages commands, transport.rules).
# Device classes bind: _registerAlerts = new transport.rules.RegisterAlerts("commands.dispatchAlert");
#   _unregisterAlerts = new transport.rules.UnregisterAlerts(); encodeString = new commands.EncodeString();
NewManagementData = new transport.rules.NewManagementData();
SendData = new transport.rules.SendData();

commands = {
   newCommand: new commands.NewCommand(),
   sendCommand: new commands.SendCommand(),
   sendCommandWithRetries: new commands.SendCommand(),
   dispatchAlert: new commands.DispatchAlert(),
   # management protocol of each command family (the type name up to its first dot)
   _protocols: { Navm: "NPA", Npa: "NPA", Tunnel: "NPA", Lpa: "LPA", Snmp: "SNMP", Xml: "XML", Xmlvm: "XML", XmlvmGn: "XML" },
   _processors: { Xmlvm: new commands.XmlvmProcessor(), XmlvmGn: new commands.XmlvmProcessor() },
   _handlers: { Xmlvm: new commands.XmlvmHandler(), XmlvmGn: new commands.XmlvmHandler() },
   # alert handlers by the alert's event type
   _alertHandlers: { Panel: new commands.PanelAlertHandler(), Rdc: new commands.RdcHandler(),
                     GnXml: new commands.GnXmlAlertHandler(), MaconXml: new commands.MaconXmlAlertHandler() }
};

# Xmlvm settings: name -> {objName, attribName, type letters R W N S X Y Z}
XmlVmMap = {
   copyCount: { objName: "DOSettings.copyCount", attribName: "value", type: "RWN" },
   contactName: { objName: "system", attribName: "contactName", type: "RS" }
};
XmlVmGnMap = {
   copies: { objName: "mfp.copies", attribName: "value", type: "RWNY" }
};
