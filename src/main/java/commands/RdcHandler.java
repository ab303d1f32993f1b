/*
 * Unpacks the length-prefixed block from the command's "data" bytes, parses it as a container, and
 * reshapes it using the connection's "_containerParseRdc" child before attaching it as
 * "rdcContainer".
 */
package commands;

import core.Element;
import core.ListElem;
import core.OperationElem;

import java.io.ByteArrayInputStream;

import logging.Severity;

import util.DataManipulation;
import util.Format;
import util.Npa;
import util.ObjectModel;
import util.io.NpaDataInputStream;

public class RdcHandler extends OperationElem
{
  public RdcHandler() { }

  public Element eval(Element context, ListElem list)
  {
    Element conn = list.getChild(0);
    Element cmd = list.getChild(1);
    byte[] data = (byte[]) cmd.getChild("data").objectValue();

    NpaDataInputStream npain = new NpaDataInputStream(new ByteArrayInputStream(data), conn);

    try
    {
      data = npain.readUShortLPData();
      Element rawLeaf = Npa.readContainer(conn, data);
      Element treeLeaf = DataManipulation.transformElementTree(rawLeaf, conn.getChild("_containerParseRdc"), null);

      cmd.addChild("rdcContainer", treeLeaf);
    }
    catch(Throwable thr)
    {
      // Because data was reassigned, a failure after the block is read dumps that inner block
      // rather than the whole payload; the command is still returned, without rdcContainer.
      ObjectModel.logWithDevice(conn, "commands", Severity.ERROR, "\n" + Format.byteArrayToString(data), thr);
    }

    return cmd;
  }
}
