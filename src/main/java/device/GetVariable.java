package device;

import commands.Command;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.StringElem;

import util.ObjectModel;

/**
 * Reads device variables. The device lists what it can read in "_variables": each variable name
 * gives a list of ways to read it, each a map holding the command per use
 * ("readCommand", "infoCommand") and the name the device knows it by ("name", default the
 * variable name); the command's family names the management protocol (commands._protocols),
 * and the first way whose protocol the device has an address for is used. The reply is a map
 * keyed by the device's name.
 * <p>
 * Constructor [false]: getVariable, a map name to value. [true]: _getVariable, a map name to
 * {value}. ["name"] or ["name", cache]: the value of that one variable on the owning device,
 * kept on the parent under this element's name when cache is true; externalized, that form is
 * its value, as the device attributes that extend LazyEvalElem are.
 * A variable the device cannot read is missing from the result.
 */
public final class GetVariable extends LazyEvalElem {
	private final boolean _wrapped;
	private final String _single;
	private final boolean _cache;

	public Element eval(Element parent, ListElem args) {
		if (_single == null) {
			return read(parent, args, _wrapped);
		}
		Element value = read(ObjectModel.getDevice(parent), new ListElem().add(_single), false).getChild(_single);
		if (_cache) {
			parent.addChild(getName(), value);
		}
		return value;
	}

	public Element externalize(Element other) {
		if (_single == null) {
			throw new NotSupportedException();
		}
		return super.externalize(other);
	}

	private static Element read(Element dev, ListElem names, boolean wrapped) {
		Element results = new MapElem();
		Element masterList = createMasterList(names);
		Element possibleVariables = dev.getChild("_variables");
		while (masterList.getNumChildren() != 0) {
			Element commands = new MapElem();
			Element answers = new MapElem();
			ElementIterator it = masterList.iterator();
			while (it.hasNext()) {
				String name = it.nextName();
				if (!addCommand(dev, commands, "readCommand", Integer.MAX_VALUE, possibleVariables, it.next(), new MapElem())) {
					removeVariableFromMasterList(masterList, name);
				}
			}
			sendCommands(dev, commands, answers);
			mergeResults(results, answers, masterList);
		}
		if (wrapped) {
			return results;
		}
		Element values = new MapElem();
		ElementIterator it = results.iterator();
		while (it.hasNext()) {
			String name = it.nextName();
			Element answer = it.next();
			if (!name.startsWith("!")) {
				values.addChild(name, answer.getChild("value"));
			}
		}
		return values;
	}

	/**
	 * A map from each name to its entry {name, tried}; tried counts the ways already used.
	 */
	public static Element createMasterList(ListElem varNames) {
		Element masterList = new MapElem();
		ElementIterator it = varNames.iterator();
		while (it.hasNext()) {
			String name = it.next().stringValue();
			masterList.addChild(name, new MapElem().add("name", name).add("tried", 0));
		}
		return masterList;
	}

	/**
	 * Adds the variable to the command of the next way to read it (at most maxTries ways) whose
	 * protocol the device has. Returns false when no way is left.
	 */
	public static boolean addCommand(Element dev, Element commands, String commandKey, int maxTries,
	                                 Element possibleVariables, Element spec, Element commandResults) {
		String name = spec.getChild("name").stringValue();
		Element ways;
		try {
			ways = possibleVariables.getChild(name);
		}
		catch (NoSuchElementException e) {
			return false;
		}
		for (int i = spec.getChild("tried").intValue(); i < ways.getNumChildren() && i < maxTries; i++) {
			spec.addChild("tried", new IntegerElem(i + 1));
			Element way = ways.getChild(i);
			if (!way.hasChild(commandKey)) {
				continue;
			}
			String type = way.getChild(commandKey).stringValue();
			if (!ObjectStore.callMethod(dev, "hasAddress", new ListElem().add(protocolOf(type))).booleanValue()) {
				continue;
			}
			String deviceName = way.hasChild("name") ? way.getChild("name").stringValue() : name;
			// XmlvmProcessor translates one setting per Xmlvm or XmlvmGn command
			String key = type.startsWith("Xmlvm") ? type + "." + deviceName : type;
			if (!commands.hasChild(key)) {
				commands.addChild(key, ObjectStore.callMethod("commands", "newCommand", new ListElem().add(type)));
			}
			((Command) commands.getChild(key)).setAttribute(deviceName, null);
			if (!commands.hasChild("_names")) {
				commands.addChild("_names", new MapElem());
			}
			commands.getChild("_names").addChild(deviceName, new StringElem(name));
			commandResults.addChild(name, new StringElem(type));
			return true;
		}
		return false;
	}

	public static void removeVariableFromMasterList(Element masterList, String name) {
		if (masterList.hasChild(name)) {
			masterList.removeChild(name);
		}
	}

	/**
	 * Sends each command and puts the answer for each of its variables (or the "!" error entry)
	 * into results.
	 */
	public static void sendCommands(Element dev, Element commands, Element results) {
		Element names = commands.hasChild("_names") ? commands.getChild("_names") : new MapElem();
		ElementIterator it = commands.iterator();
		while (it.hasNext()) {
			String type = it.nextName();
			if ("_names".equals(type)) {
				it.next();
				continue;
			}
			Element command = it.next();
			ListElem attributeNames = new ListElem();
			ElementIterator attributes = command.iterator(false);
			while (attributes.hasNext()) {
				attributeNames.add(attributes.nextName());
				attributes.next();
			}
			Element reply = ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(dev).add(command));
			for (int i = 0; i < attributeNames.getNumChildren(); i++) {
				String name = attributeNames.getChild(i).stringValue();
				String asked = names.hasChild(name) ? names.getChild(name).stringValue() : name;
				if (reply.hasChild(name) && !(reply.getChild(name) instanceof NullElem) && (type.startsWith("Xmlvm.") || !reply.getChild(name).hasChild("error"))) {
					// an Xmlvm (not GN) read answers the bare attribute value
					results.addChild(asked, type.startsWith("Xmlvm.") ? new MapElem().add("value", reply.getChild(name)) : reply.getChild(name));
				}
				else if (reply.hasChild("!" + name)) {
					results.addChild("!" + asked, reply.getChild("!" + name));
				}
			}
		}
	}

	/**
	 * Moves every result into results and takes its variable off the master list.
	 */
	public static void mergeResults(Element results, Element newResults, Element masterList) {
		ElementIterator it = newResults.iterator();
		while (it.hasNext()) {
			String name = it.nextName();
			results.addChild(name, it.next());
			removeVariableFromMasterList(masterList, name.startsWith("!") ? name.substring(1) : name);
		}
	}

	private static String protocolOf(String commandType) {
		return ObjectStore.getObject("commands").getChild("_protocols")
			.getChild(commandType.split("\\.", 2)[0]).stringValue();
	}

	public GetVariable(ListElem args) {
		Element first = args != null && args.hasChild(0) ? args.getChild(0) : BooleanElem.FALSE;
		if (first instanceof BooleanElem) {
			_wrapped = first.booleanValue();
			_single = null;
			_cache = false;
		}
		else {
			_wrapped = false;
			_single = first.stringValue();
			_cache = args.hasChild(1) && args.getChild(1).booleanValue();
		}
	}
}
