/*
 * Decodes a binary container into a tree of MapElem nodes. readContainer reads a leading short
 * version. For version 0x01, parseContainerVersion1 turns the text header into a map of field
 * widths, packs five of them into formatInfo and hands them to recurseNodeVersion1.
 * recurseNodeVersion1 reads an id, a type and a payload for each node and nests containers
 * depth-first, with readValue doing every read whose width comes from the header. An unknown
 * version, a bad width or type, or a read error is logged against the device response and answered
 * with an empty MapElem.
 */
package util;

import core.DataElem;
import core.Element;
import core.IntegerElem;
import core.MapElem;
import core.NumberElem;
import core.ObjectElem;
import core.StringElem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import logging.Severity;

import util.io.NpaDataInputStream;

/**
 * Class for interpreting containers read from NPA data.
 * 	The currently supported containers are of version 0x01.
 */
public final class Npa
{
	/**
	 * Shared value recorded for header entries that carry no ":value" part.
	 */
	private static final Integer _NEGATIVE_ONE = new Integer(-1);

	private static final String TRACE_KEY = "objectModel.container";

	public static Element readContainer(
		Element response,
		byte[] data)
		throws IOException
	{
		// Catching Exception here also catches the IllegalArgumentException thrown deep in the
		// recursion for bad widths or types. A malformed container therefore yields an empty map
		// plus an error log holding the data as formatted by Format.byteArrayToString, instead of
		// an exception.
		try
		{
			NpaDataInputStream in =
				new NpaDataInputStream(new ByteArrayInputStream(data), response);
			short version = in.readShort();
			switch (version)
			{
				case 0x01 : //version of container
					{
						return parseContainerVersion1(in);
					}
				default :
					{
						ObjectModel.logWithDevice(
							response,
							TRACE_KEY,
							Severity.ERROR,
							"Unknown container version: " + version);
						return new MapElem();
					}
			}
		}
		catch (Exception e)
		{
			ObjectModel.logWithDevice(
				response,
				TRACE_KEY,
				Severity.ERROR,
				"Npa.readContainer()\ndata = \n" + Format.byteArrayToString(data),
				e);
			return new MapElem();
		}
	}

	/**
	 * Parse a version 01 container
	 */
	private static Element parseContainerVersion1(NpaDataInputStream in)
		throws IOException
	{
		Map map = parseInfoFromHeader(in);
		// Slots: 0 is the id width, 1 the type width, 2 the child-count width, 3 the child
		// byte-count width and 4 the payload-length width. A missing or non-Integer entry becomes
		// -1, which readValue rejects, so the parse fails only once a node actually needs that
		// width.
		int[] formatInfo = new int[5];
		try
		{
			formatInfo[0] = ((Integer) map.get("PID")).intValue();
		}
		catch (Exception e)
		{
			formatInfo[0] = -1;
		}
		try
		{
			formatInfo[1] = ((Integer) map.get("PDT")).intValue();
		}
		catch (Exception e)
		{
			formatInfo[1] = -1;
		}
		try
		{
			formatInfo[2] = ((Integer) map.get("CNE")).intValue();
		}
		catch (Exception e)
		{
			formatInfo[2] = -1;
		}
		try
		{
			formatInfo[3] = ((Integer) map.get("CLD")).intValue();
		}
		catch (Exception e)
		{
			formatInfo[3] = -1;
		}
		try
		{
			formatInfo[4] = ((Integer) map.get("DLD")).intValue();
		}
		catch (Exception e)
		{
			formatInfo[4] = -1;
		}

		return parseNodeVersion1(in, formatInfo);
	}

	/**
	 * Parse the header of a container recording its parameters.
	 */
	private static Map parseInfoFromHeader(NpaDataInputStream in)
		throws IOException
	{
		Map map = new HashMap();
		String line = in.readContainerHeader(1);
		// Braces and commas are all delimiters, so each token is either a one-character section
		// prefix or an entry. With header P{ID:2,DT:1} the tokens are P, ID:2 and DT:1, and the
		// map gets PID=2 and PDT=1. Entries before any prefix get the text null in front of their
		// key.
		StringTokenizer lineST = new StringTokenizer(line, "{,}");

		String key = null;

		while (lineST.hasMoreTokens())
		{
			String token = lineST.nextToken();
			if (token.length() == 1)
			{ //single-character section prefix of the keys that follow
				key = token;
			}
			else
			{ //its a list of things in this section
				// Because the outer tokenizer has already split on commas, this inner pass sees a
				// single entry per token.
				StringTokenizer tokenST = new StringTokenizer(token, ",");
				while (tokenST.hasMoreTokens())
				{
					token = tokenST.nextToken();
					String elementKey;
					Integer elementValue;
					int keyValuePos = token.indexOf(":");
					if (keyValuePos >= 0)
					{ //if its a "key:value" pair
						elementKey = token.substring(0, keyValuePos);
						// A non-numeric value throws NumberFormatException, which propagates up to
						// readContainer and ends in an empty result.
						elementValue =
							new Integer(token.substring(keyValuePos + 1));
					}
					else
					{ //it it's not, assign Negative one value
						elementKey = token;
						elementValue = _NEGATIVE_ONE;
					}
					map.put(key + elementKey, elementValue);
				}
			}
		}
		return map;
	}

	private static Element parseNodeVersion1(
		NpaDataInputStream in,
		int[] formatInfo)
		throws IOException
	{
		Element container = new MapElem();
		recurseNodeVersion1(in, container, formatInfo, "");
		return container;
	}

	private static void recurseNodeVersion1(
		NpaDataInputStream in,
		Element element,
		int[] formatInfo,
		String dbug)
		throws IOException
	{
		int id = readValue(in, formatInfo[0]);
		// dbug accumulates the dotted path of ids, for example .3.7 for child 7 of node 3, and is
		// passed down the recursion.
		dbug = dbug + "." + id;
		int type = readValue(in, formatInfo[1]);
		switch (type)
		{
			case 0x00 : //container
				{
					int numElements = readValue(in, formatInfo[2]);
					readValue(in, formatInfo[3]); //byte count, not needed
					Element container = new MapElem();
					element.addChild(id, container);
					// Exactly numElements child nodes follow in the stream, each read completely,
					// including its own children, before the next sibling starts.
					for (int i = 0; i < numElements; i++)
					{
						recurseNodeVersion1(in, container, formatInfo, dbug);
					}
				}
				break;
			case 0x01 : //number
				{
					int numOfBytes = readValue(in, formatInfo[4]);
					switch (numOfBytes)
					{
						case 2 : //unsigned numbers
						case 1 : //unsigned numbers
							{
								// For lengths 1 and 2 the length doubles as the read width, giving
								// an unsigned IntegerElem in the range 0 to 255 or 0 to 65535.
								Element number = new IntegerElem(readValue(in, numOfBytes));
								element.addChild(id, number);
							}
							break;
						case 4 :
							{
								// Four bytes are read as unsigned and stored as a Long inside a
								// NumberElem, because values up to 4294967295 do not fit in an
								// int.
								Element number = new NumberElem(new Long(in.readUnsignedInt()));
								element.addChild(id, number);
							}
							break;
							//long
						default :
							{
								throw new IllegalArgumentException(
									"invalid number length" + numOfBytes);
							}
					}
				}
				break;
			case 0x02 : //string
				{
					int numOfBytes = readValue(in, formatInfo[4]);
					// The payload length read just before tells readString how many bytes to
					// consume.
					Element string = new StringElem(in.readString(numOfBytes));
					element.addChild(id, string);
				}
				break;
			case 0x03 : //object
				{
					int numOfBytes = readValue(in, formatInfo[4]);
					byte[] object = new byte[numOfBytes];
					in.readFully(object);
					// The raw payload bytes are kept unparsed in an ObjectElem.
					Element objectElem = new ObjectElem(object);
					element.addChild(id, objectElem);
				}
				break;
			default :
				{
					throw new IllegalArgumentException(
						"Unknown container type: " + type);
				}
		}
	}

	/**
	 * Reads an unsigned field that is 1 or 2 bytes wide. Any other width, including the -1
	 * recorded for a missing header entry, throws IllegalArgumentException.
	 */
	private static int readValue(NpaDataInputStream in, int numOfBytes)
		throws IOException
	{
		switch (numOfBytes)
		{
			case 1 :
				{
					return in.readUnsignedByte();
				}
			case 2 :
				{
					return in.readUnsignedShort();
				}
			default :
				{
					throw new IllegalArgumentException(
						"Unknown numOfBytes: " + numOfBytes);
				}
		}
	}

}
