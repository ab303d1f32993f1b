package services.storageDownloader;

import core.BooleanElem;
import core.Element;
import core.MapElem;
import core.StringElem;
import core.Task;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import util.Convert;

final class OverlayPCL5 extends ParserWrapper
{

  /**
   * Strips the PJL header from the source file and writes the remaining PCL 5
   * data to a ".prn" file next to it.
   */
  public final Element parse( final File source )
  {
    // The work runs through invokeBlockingResult, so the caller waits for the map; failures come
    // back as an "Error" child, not as an exception.
    return ( ( Element ) Task.getCurrentTask().invokeBlockingResult(new Task.Runnable()
    {
      public Object run()
      {
        java.io.RandomAccessFile raf = null;
        java.io.DataInputStream dis = null;

        try
        {
          Element element = new MapElem();
          String fileName = source.toString();
          // A source name with no '.' makes substring throw, and the outer catch turns that into
          // the error map.
          String basePath = fileName.substring( 0, fileName.lastIndexOf( '.' ) );

          dis = new DataInputStream( new FileInputStream( source ) );
          File file = new File( basePath + ".prn" );
          if ( file.exists() )
          {
            // "rw" mode does not truncate an existing file, so an old .prn is removed first to
            // keep stale bytes from trailing the new data.
            file.delete();
          }
          raf = new RandomAccessFile( file, "rw" );
          try
          {
            raf.seek( 0 );

            // skip the first line and the following @PJL header lines.
            byte[] buffer1 = new byte[1]; //can be utilized for re-using the byte buffer.
            long offset = 0;
            long length = source.length();
            dis.readFully( buffer1 );
            offset++;
            String token = Convert.byteArrayToHexString(buffer1, 0, 1);
            // Only CR or LF ends the first line; reaching end of file first makes readFully throw
            // EOFException.
            while( !"0D".equals( token.toUpperCase() ) && !"0A".equals( token.toUpperCase() ) )
            {
              dis.readFully( buffer1 );
              offset++;
              token = Convert.byteArrayToHexString(buffer1, 0, 1);
            }
            StringBuffer sb = new StringBuffer( "@PJL" );
            StringBuffer sb1 = new StringBuffer();
            // Stops at the first line not starting with "@PJL"; a terminator read straight away
            // (other than the LF of a CR LF) gives an empty line and also stops it.
            while( sb.toString().startsWith( "@PJL" ) )
            {
               sb = new StringBuffer();
               sb1 = new StringBuffer();
                boolean cr = "0D".equals( token.toUpperCase() );
                dis.readFully( buffer1 ); // move to next character.
                offset++;
                token = Convert.byteArrayToHexString(buffer1, 0, 1);
                // the line feed of a line ended by CR LF is not a line of its own
                if ( cr && "0A".equals( token.toUpperCase() ) )
                {
                  dis.readFully( buffer1 );
                  offset++;
                  token = Convert.byteArrayToHexString(buffer1, 0, 1);
                }
                // sb1 is reset per line, so afterwards it holds, as hex, only the line that ended
                // the loop, then the data appended below.
                sb1.append(token);
                while( !"0D".equals( token.toUpperCase() ) && !"0A".equals( token.toUpperCase() ) )
                {
                  sb.append( new String( buffer1 ) );
                  dis.readFully( buffer1 );
                  offset++;
		  token = Convert.byteArrayToHexString(buffer1, 0, 1);
                  sb1.append( token );
                }
            }

            int bytesToRead = 1024;	              
            // offset counts every byte consumed, so bytesLeft is the unread rest; e.g. 5000 bytes
            // with 120 consumed leaves 4880, read as four 1024 blocks and one of 784.
            long bytesLeft = length - offset;
            while ( bytesLeft != 0 ) 
            {
              if ( bytesLeft > bytesToRead )
              {
                bytesToRead = 1024;
              }
              else
              {
                bytesToRead = (int)bytesLeft;				       
              }
              byte[] buffer = new byte [ bytesToRead ];
              dis.readFully ( buffer );				
              sb1.append(Convert.byteArrayToHexString(buffer) );
              bytesLeft = bytesLeft - bytesToRead;
            }            
            String sbString = sb1.toString();
            // Drops four hex digits, the first two bytes held in sb1.
            sbString = sbString.substring(4);
            int index = sbString.lastIndexOf("0C1B");
            // keep the data up to the last form feed followed by ESC; a match at an odd index
            // spans two bytes, so the search goes on before it
            while (index % 2 == 1) index = sbString.lastIndexOf("0C1B", index - 1);
            if (index != -1)
            {
              sbString = sbString.substring(0, index);
              raf.write(Convert.hexStringToByteArray(sbString));
            }              
            // Set even when no match was found and nothing was written.
            element.addChild( "Extension", new StringElem( "pcl5" ) );
          }
          catch( Exception e )
          {
            // Reached before Extension is added, so the result never has both; a partly written
            // .prn stays.
            element.addChild( "Error", new StringElem( "FileCouldNotBeParsed" ) );
          }
          return element;

        }
        catch( Exception exp )
        {
          return new MapElem().add( "Error", new StringElem( "FileCouldNotBeParsed" ) );
        }
        finally
        {
          // A return in finally replaces the value returned above, so a failed close yields the
          // error map even after a good parse.
          try
          {
            if ( dis != null )
            {
              dis.close();
            }
            if ( raf != null )
            {
              raf.close();
            }
          }
          catch( IOException ie )
          {
            return new MapElem().add( "Error", new StringElem( "FileCouldNotBeParsed" ) );
          }
        }
      }
    } ) );
  }

  /**
   * Starts the PJL job and opens a PCL macro definition (ESC&f<id>y0X); everything written before
   * addTrailer becomes the macro body. Any exception gives FALSE, possibly after partial output.
   */
  public final Element addHeader( Element header, RandomAccessFile raf )
  {
    try
    {
      String pathFromHeaderElement = header.getChild( "path" ).stringValue();
      // Text between the last separator and the last '.', e.g. "/a/b/job.pcl" gives "job"; no '.'
      // there makes it throw.
      String jobName = pathFromHeaderElement.substring( pathFromHeaderElement.lastIndexOf( File.separator ) + 1, pathFromHeaderElement.lastIndexOf( '.' ) );
      String target = header.getChild( "target" ).stringValue();
      String pcl5FileId = header.getChild( "PCL5FileId" ).stringValue();

      raf.write( Convert.hexStringToByteArray( "1B" ) );
      raf.writeBytes( "%-12345X@PJL RDYMSG DISPLAY = \"" + jobName + "\"\n" );
      raf.writeBytes( "@PJL ENTER LANGUAGE = PCL\n" );
      raf.write( Convert.hexStringToByteArray( "1B" ) );
      // target and PCL5FileId must match those given to addTrailer, which names the resource
      // target + "1:" + id + ".p5macro".
      raf.writeBytes( "%-12345X@PJL SET LDOWNLOADTARGET = " + target.toLowerCase() + "1\n" );
      raf.write( Convert.hexStringToByteArray( "1B" ) );
      raf.writeBytes( "&f" + pcl5FileId + "y0X" );      
      return BooleanElem.TRUE;
    }
    catch( Exception e )
    {
    }
    return BooleanElem.FALSE;
  }

  /**
   * Ends the macro definition (1X), makes it permanent (10X), resets the download target to ram
   * and registers the resource under the addHeader name.
   */
  public final Element addTrailer( Element header, RandomAccessFile raf )
  {
    try
    {
      String pathFromHeaderElement = header.getChild( "path" ).stringValue();
      String jobName = pathFromHeaderElement.substring( pathFromHeaderElement.lastIndexOf( File.separator ) + 1, pathFromHeaderElement.lastIndexOf( '.' ) );
      String target = header.getChild( "target" ).stringValue();
      String pcl5FileId = header.getChild( "PCL5FileId" ).stringValue();

      raf.write( Convert.hexStringToByteArray( "1B" ) );
      raf.writeBytes( "&f1X" );
      raf.write( Convert.hexStringToByteArray( "1B" ) );
      raf.writeBytes( "&f" + pcl5FileId + "y10X" );
      raf.write( Convert.hexStringToByteArray( "1B" ) );
      raf.writeBytes( "%-12345X@PJL SET LDOWNLOADTARGET = ram\n" );
      raf.writeBytes( "@PJL DEFAULT LRESOURCE:\"" + target.toLowerCase() + "1:" + pcl5FileId + ".p5macro\" LDESCRIPTION = \"" + jobName + "\"\n" );
      raf.write( Convert.hexStringToByteArray( "1B" ) );
      raf.writeBytes( "%-12345X@PJL RDYMSG DISPLAY = \"\"\n" );
      raf.write( Convert.hexStringToByteArray( "1B" ) );

      raf.writeBytes( "%-12345X" );
      return BooleanElem.TRUE;
    }
    catch( Exception e )
    {
    }
    return BooleanElem.FALSE;
  }
}
