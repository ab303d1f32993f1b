/*
 * Turns a PJL-wrapped PCL XL print file into a ".prn" file, and writes the PJL framing that goes
 * around downloaded data. parse runs as a blocking call on the current task. It reads the source
 * byte by byte past the first line and past each following line that starts with "@PJL", then
 * skips 71 more bytes and reads the rest as hex text. It cuts that text at the last byte-aligned
 * "C101" and writes a fixed prologue, the job name, two length fields and the kept data. addHeader
 * and addTrailer each write a fixed PJL sequence to the caller's RandomAccessFile and return TRUE,
 * or FALSE on any exception.
 */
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

final class OverlayPCLXL extends ParserWrapper
{

  /**
   * Strips the PJL header from the source file and writes the PCL XL data,
   * preceded by a new stream header, to a ".prn" file next to it.
   */
  public final Element parse( final File source )
  {
    // The work runs inside the current task's invokeBlockingResult, and its Object result is cast
    // back to Element; every failure path returns a MapElem with Error set to FileCouldNotBeParsed
    // instead of throwing.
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
          // If the source name has no '.', lastIndexOf returns -1, substring throws and the outer
          // catch returns the Error map; for "/x/job.pcl" basePath is "/x/job" and the output file
          // is "/x/job.prn".
          final String basePath = fileName.substring( 0, fileName.lastIndexOf( '.' ) );

          dis = new DataInputStream( new FileInputStream( source ) );
          File file = new File( basePath + ".prn" );
          // The old file is deleted first because RandomAccessFile in "rw" mode does not truncate,
          // so a longer leftover .prn would keep stale bytes past the new end.
          if ( file.exists() )          
          {
            file.delete();
          }          
          raf = new RandomAccessFile( file, "rw" );          
          try
          {
            raf.seek( 0 );
            // skip the first line and the following @PJL header lines.
            byte[] buffer1 = new byte[1]; //can be utilized for re-using the byte buffer.
            // offset counts every byte consumed, so the bulk read below knows how many bytes
            // remain; each read or skip must raise it by the same amount.
            long offset = 0;
            long length = source.length();
            dis.readFully( buffer1 );
            offset++;
            String token = Convert.byteArrayToHexString(buffer1, 0, 1);
            // If no CR or LF is ever found, readFully throws EOFException, which lands in the
            // inner catch.
            while( !"0D".equals( token.toUpperCase() ) && !"0A".equals( token.toUpperCase() ) )
            {	                	
              dis.readFully( buffer1 );
              offset++;
              token = Convert.byteArrayToHexString(buffer1, 0, 1);
            }
          
            StringBuffer sb = new StringBuffer( "@PJL" );
            // The line that ends this loop, the first one not starting with "@PJL", is also
            // consumed, so its bytes never reach the output.
            while( sb.toString().startsWith( "@PJL" ))
            {
              sb = new StringBuffer();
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
              while( !"0D".equals( token.toUpperCase() ) && !"0A".equals( token.toUpperCase() ) )
              {
                // new String on a single byte uses the platform charset; only the "@PJL" prefix
                // test depends on it.
                sb.append( new String( buffer1 ) );
                dis.readFully( buffer1 );
                offset++;
		token = Convert.byteArrayToHexString(buffer1, 0, 1);
              }
            }
            dis.skipBytes( 71 );           
            offset += 71;        

            int bytesToRead = 1024;	              
            // bytesLeft is the file length minus everything consumed: a 5000-byte file with 300
            // bytes of lines plus the 71 skipped leaves 4629, read as four blocks of 1024 and one
            // of 533.
            long bytesLeft = length - offset;

            StringBuffer sb1 = new StringBuffer();
            while ( bytesLeft != 0 ) 
            {
              // The last block is cut to the remainder so readFully never asks for bytes past the
              // end of the file.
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
            // The text holds two hex digits per byte; in Java -1 % 2 is -1, so a failed search
            // ends the loop below.
            int index = sbString.lastIndexOf( "C101" );
            
            // Output is cut before the last "C101" that starts a byte (an even index in the hex
            // text); with no match nothing is written, yet Extension is still set.
            while ( index % 2 == 1 ) index = sbString.lastIndexOf( "C101", index - 1 );
            if ( index != -1 )
            {
              sbString = sbString.substring( 0, index );
              // The fixed prologue comes first, then the job name's length in one or more bytes,
              // then the name's characters.
              raf.write(Convert.hexStringToByteArray("D158025802F889C000F886C003F88F41C000F888C001F88248C8C010D158025802F889C000F886C003F88F41F88147C8C0"));
              String jobName = basePath.substring( basePath.lastIndexOf( File.separator )+1);
              // The length is written as hex padded to whole bytes: a 5-character name gives "5",
              // padded to "05", one byte; a 300-character name gives "12c", padded to "012c", two
              // bytes.
              String intValue = Integer.toHexString( jobName.length() );
              if (intValue.length() % 2 != 0) 
              	intValue = "0" +intValue;
              raf.write(Convert.hexStringToByteArray(intValue));
              raf.writeBytes(jobName);
              raf.write(Convert.hexStringToByteArray("F88B5BC2"));
              // data length plus 17, as four little-endian bytes
              String length1="";
              // sbString.length()/2 is the kept data's byte count; for 300 bytes, 317 is 0x13d,
              // padded to "013d", and the loop takes the last two digits each time, giving "3d01".
              String hex = Integer.toHexString( 17+ (sbString.length() / 2) );
              if ((hex.length() % 2 )== 1)
              	hex = "0" +hex;
              for (int x = hex.length(); x > 0; x = x-2)
              {
              	length1 = length1 + hex.substring(hex.length() - 2);
                hex = hex.substring(0, hex.length() - 2);
              } 
              // An int has at most eight hex digits, so this only appends zeros, here making
              // "3d010000"; the same four bytes follow both markers.
              while (length1.length() != 8)
        	  length1 = length1 + "0";
              raf.write(Convert.hexStringToByteArray(length1));
              raf.write(Convert.hexStringToByteArray("F88C5CFA"));
              raf.write(Convert.hexStringToByteArray(length1));
              raf.writeBytes(") HP-PCL XL;1;1;\n");           

              // The kept data goes last, after the rebuilt stream header.
              raf.write( Convert.hexStringToByteArray( sbString ) );
            }

            element.addChild( "Extension", new StringElem( "XL6" ) );
          }
          catch( Exception e )
          {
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
          try
          {
            // Both streams are closed whether or not parsing succeeded; an IOException while
            // closing replaces the result with the Error map.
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
   * Writes ESC%-12345X with a ready message naming the job, PCL language, the download target
   * (lowercased target plus "1"), then a switch to PCL XL and its stream header line; a path with
   * no '.' or a missing child throws and gives FALSE.
   */
  public final Element addHeader( Element header, RandomAccessFile raf )
  {
    try
    {
      String pathFromHeaderElement = header.getChild( "path" ).stringValue();
      String jobName = pathFromHeaderElement.substring( pathFromHeaderElement.lastIndexOf( File.separator ) + 1, pathFromHeaderElement.lastIndexOf( '.' ) );
      String target = header.getChild( "target" ).stringValue();

      raf.write( Convert.hexStringToByteArray( "1B" ) );
      raf.writeBytes( "%-12345X@PJL RDYMSG DISPLAY = \"" + jobName + "\"\n" );
      raf.writeBytes( "@PJL ENTER LANGUAGE = PCL\n" );
      raf.writeBytes( "@PJL SET LDOWNLOADTARGET = " + target.toLowerCase() + "1\n" );
      raf.writeBytes("@PJL ENTER LANGUAGE = PCLXL\n");
      raf.writeBytes(") HP-PCL XL;1;1;\n");
      return BooleanElem.TRUE;
    }
    catch( Exception e )
    {
    }
    return BooleanElem.FALSE;
  }

  /**
   * Writes "]IB", resets the download target to ram, clears the ready message and ends with
   * ESC%-12345X; header is never read, so only a write error gives FALSE.
   */
  public final Element addTrailer( Element header, RandomAccessFile raf )
  {
    try
    {
      raf.writeBytes( "]IB" );
      raf.write( Convert.hexStringToByteArray( "1B" ) );
      raf.writeBytes( "%-12345X@PJL SET LDOWNLOADTARGET = ram\n" );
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
