package seltato;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class TiffDecoder implements ImageDecoder
{
  protected int magic = 0x4D4D002A;
  protected int nextIfdOffset = -1;
  protected int firstIfdOffset = -1;
  
  protected RandomAccessStream stream;
  protected ImageDocument document;
  
  public ImageDocument getDocument()
  {
    return document;
  }

  public void decode(SeekableInput input) throws FileNotFoundException, IOException, SeltaToException, IfdFormatException, DecodeException, ImageException
  {
    decodeImage(input);
  }
  
  private final void decodeImage(SeekableInput input) throws IfdFormatException,
    ImageException, IOException, SeltaToException
  {
    readHeader(input);
    document = new ImageDocument();
    document.setByteOrder(magic);
    document.setStream(input.asStream(true));
    boolean deferred = document.needsStripCopy();
    // read ifd's
    while(nextIfdOffset!=0)
    {
      try
      {
        Ifd ifd = readIfd();
        if(ifd!=null)
        {
          ImageData image = new ImageData(document,ifd);
          readStrips(image,deferred);
          document.add(image);
        }
      }
      catch(IOException ex)
      {
        Logger.logException(ex);
        nextIfdOffset = 0;
      }
    }
  }  
  
  private final void readHeader(SeekableInput input) throws SeltaToException,IOException
  {
    if(input==null)
      throw new SeltaToException("can't read header from null-file");
    long oldpos = input.position();
    input.seek(0);
    magic = input.readInt(); // II*^@ oder MM^@*
    if(magic!=0x49492A00 && magic!=0x4D4D002A)
      throw new  SeltaToException("not a TIFF file (does not begin with II or MM followed by 42).");
    
    if(magic==0x4D4D002A) 
      stream = new BigEndianStream(input);
    else if(magic==0x49492A00)
      stream = new LittleEndianStream(input);
    else
      throw new  SeltaToException("not a TIFF file (could not find out the byte-order).");
 
    int ifdOffset = stream.readInt();
    if(ifdOffset>0)
    {
      firstIfdOffset = ifdOffset;
      if(nextIfdOffset<0) nextIfdOffset = firstIfdOffset;
    } // ifdoffs>0
    stream.seek(oldpos);
  } // readHeader()
  
  private final void readStrips(ImageData image, boolean deferred) throws SeltaToException, IOException
  {
    // verweis auf ifd des bildes
    Ifd ifd = image.getIfd();
    // strip offsets und laengen auslesen
    int[] offsets = ifd.getStripOffsets();
    int[] bytecounts = ifd.getStripByteCounts();
    // weitere eigenschaften
    int rowsPerStrip = ifd.getRowsPerStrip();
    int compression = ifd.getCompression();
    int width = ifd.getWidth();
    int height = ifd.getHeight();
    int samplesPerPixel = ifd.getSamplesPerPixel();
    byte[] strip = null;
    // position im stream merken
    long oldPosition = stream.position();
    if(bytecounts.length<offsets.length)
      throw new IOException("fewer strip byte counts ("+bytecounts.length+") than strip offsets ("+offsets.length+")");
    for(int i=0; i<offsets.length; i++)
    {
      int offset = offsets[i];
      int bytecount = bytecounts[i];
      // compression 1: uncompressed
      if(compression==1 && bytecount<rowsPerStrip)
      {
        int validBytecount = width*Math.min(rowsPerStrip,height-i*rowsPerStrip)*samplesPerPixel;
        Logger.log("noncompressed strip has bytecount of "+bytecount+" instead of "+validBytecount); 
        bytecount = validBytecount;
      }
      if(offset<0 || bytecount<0 || (long)offset+bytecount>stream.length())
        throw new IOException("strip "+i+" out of range: offset "+offset+", bytecount "+bytecount);
      if(deferred)
      {
        stream.seek(offset+bytecount);
        image.addRange(offset,offset+bytecount);
      }
      else
      {
        // strip erzeugen
        strip = new byte[bytecount];
        // an offset springen
        stream.seek(offset);
        // strip einlesen
        stream.readFully(strip);
        // dem image die nutzdaten hinzufuegen
        image.setData(strip);
      } // !deferred
    } // for i
    stream.seek(oldPosition);
  } // readStrips

  private final Ifd readIfd()throws SeltaToException,IOException,IfdFormatException,DecodeException,ImageException
  {
    if(this.stream==null)
      throw new IfdFormatException("can't decode ifd from null-stream");
    Ifd ifd = new Ifd();
    stream.seek(nextIfdOffset);
    ifd.setOffset(nextIfdOffset);
    short numOfTags = this.stream.readShort();
    if(numOfTags<0)
      throw new IfdFormatException("number of tags in IFD smaller than 1 @"+nextIfdOffset+": "+numOfTags);
    for(int j=0; j<numOfTags; j++)
    {
      TiffField tag = readTagEntry();
      if(tag!=null)
      {

        // special tag for jpeg-compression (514 = JPEGInterchangeFormatLength, 513 = JPEGInterchangeFormat):
        if(tag.getTag()==514)
        {
          TiffField offset = ifd.getTag(513);
          if(offset!=null)
          {
            long oldpos = stream.position();
            long offs = offset.getIntValues()[0];
            long length = tag.getIntValues()[0];
            if(length<2 || offs<0 || offs+length>stream.length())
              throw new IOException("JPEG interchange format out of range @"+offs+": "+length);
            stream.seek(offs+length-2);
            byte[] lastTwoBytes = null;
            lastTwoBytes = new byte[2];
            stream.readFully(lastTwoBytes);
            byte[] jpegtable;
            if(lastTwoBytes[0]==(byte)0x00 && lastTwoBytes[1]==(byte)0xd9)
              jpegtable = new byte[(int)(length-2)]; // trailing bytes 0x00 0xd9 are left out
            else
              jpegtable = new byte[(int)length]; // normal case
            stream.seek(offs);
            stream.readFully(jpegtable);
            stream.seek(oldpos);
            // add tag to ifd
            ifd.addTag(new TiffField(36010,1/*byte*/,jpegtable.length,jpegtable));
          }
        } // if JPEGInterchangeFormatLength
      
        ifd.addTag(tag);
      }
    } // for tagCount
    
    if(numOfTags==0)
    {
      // an empty IFD ends the chain
      nextIfdOffset = 0;
      return null;
    }
    else nextIfdOffset = stream.readInt();
    ifd.sortTags();
    ifd.setNextOffset(nextIfdOffset);
    return ifd;
  }
  
  private final TiffField readTagEntry()throws IOException
  {
    // no sign to be considered!
    // 0x8769 >0x7fff => java short used signed int
    int tag = 0x0000FFFF & stream.readShort();
    int type = 0x0000FFFF & stream.readShort();
    int count = stream.readInt();
    int offsetOrValue = stream.readInt();
    if(count<1) return null;
    if(count>stream.length())
      throw new IOException("count of tag "+tag+" exceeds stream length: "+count);
    Vector values = new Vector(count); 
    // types: 1 = BYTE, 2 = ASCII, 3 = SHORT, 4 = LONG, 5 = RATIONAL, 7 = UNDEFINED
    if(count==1 && (type==1 || type==3 || type==4))
    {
      /*
      BYTE (1) and SHORT (3) values are left justified (ex : a single SHORT is in the high, not low,
      16 bits of the field) when there is a single value
      */
      int val = offsetOrValue;
      if(magic==0x4D4D002A) // motorola byteorder: change normal order
      {
        if(type==1)
          offsetOrValue = (val >> 24) & 0xFF;
        else if(type==3)
          offsetOrValue = (val >> 16) & 0xFF | ((val >> 24) & 0xFF) << 8;
      }
    }
    else if(count<=4 && (type==1 || type==2 || type==7))
    {
      // special case: field takes only 4 byte of total 8 byte
      // and the offset/value field contains some values
      values = new Vector(count);
      byte[] ibytes = new byte[count];
      for(int i=0; i<count; i++)
        ibytes[i] = (byte)(offsetOrValue >> (magic==0x4D4D002A ? 24-(i<<3) : i<<3));
      values.add(type==2 ? new String(ibytes,"UTF-8") : ibytes); 
    }
    else if(count==2 && type==3)
    {
      // special case: field takes only 4 byte of total 8 byte
      // and the offset/value field contains some values
      values = new Vector(count);
      short[] ishorts = new short[count];
      for(int i=0; i<count; i++)
        ishorts[i] = (short)(offsetOrValue >> (magic==0x4D4D002A ? 16-(i<<4) : i<<4));
      values.add(ishorts); 
    }
    else if(count>=1) // all others
    {
      values = new Vector(count);
      long oldpos = stream.position();
      // offsetOrValue is offset when
      // - count>4 (all types)
      // - count<=4 and the values take more than the 4 bytes of the entry
      if(offsetOrValue>=0 && offsetOrValue<stream.length())
      {
        if((long)count*typeSize(type)>stream.length()-offsetOrValue)
          throw new IOException("values of tag "+tag+" exceed stream length @"+offsetOrValue+": "+count);
        stream.seek(offsetOrValue);
        switch(type)
        {
          case 2: // ASCII
            byte[] bytes = new byte[count];
            stream.readFully(bytes);
            values.add(new String(bytes,"UTF-8")); // UTF-8: single byte chars, plus special chars if necessary
            break;
          case 1: // BYTE
          case 7: // UNDEFINED
            bytes = new byte[count];
            stream.readFully(bytes);
            values.add(bytes);
            break;
          case 3: // SHORT
            for(int i=0; i<count; i++)
            {
              int lowerSigned = stream.readShort();
              int unsigned = lowerSigned & 0x0000FFFF;
              values.addElement(new Short((short)unsigned));
            } // for
            break;
          case 4: // LONG
            for(int i=0; i<count; i++)
              values.addElement(new Integer(stream.readInt()));
            break;
          case 5: // RATIONAL
            for(int i=0; i<count; i++)
            {
              int num = stream.readInt();
              int den = stream.readInt();
              values.addElement(new Rational(num,den));
            }
            break;
          default:
            break;
        }
        stream.seek(oldpos);
      }
    } // count>=1
    
    if(tag==519)
    {
      // values are offsets to 64 byte tables
      long oldpos = stream.position();
      if(count==1) values.add(new Integer(offsetOrValue)); // a single offset is in the entry
      for(int i=0; i<values.size(); i++)
      {
        Integer offset = (Integer)values.get(i);
        stream.seek(offset.longValue());
        byte[] thumb = new byte[64];
        stream.readFully(thumb);
        values.set(i,thumb);
      }
      stream.seek(oldpos);
    } // TAG 519
    
    if(tag==520 || tag==521)
    {
      long oldpos = stream.position();
      Vector expandedValues = new Vector();
      if(count==1) values.add(new Integer(offsetOrValue)); // a single offset is in the entry
      for(int i=0; i<values.size(); i++)
      {
        Integer offset = (Integer)values.get(i);
        stream.seek(offset.longValue());
        // 16 count bytes, followed by as many bytes as their sum
        byte[] data = new byte[16];
        stream.readFully(data);
        expandedValues.add(data);
        // size
        int size = 0;
        for(int j=0; j<data.length; j++)
          size += data[j] & 0x000000FF;
        // read data
        byte[] resource = new byte[size];
        stream.readFully(resource);
        expandedValues.add(resource);
      }
      values = expandedValues;
      stream.seek(oldpos);
    }
    
    TiffField tagEntry = new TiffField(tag,type,count,offsetOrValue);
    tagEntry.setValues(values);
    return tagEntry;
  } // TiffField readTagEntry()

  private static int typeSize(int type)
  {
    switch(type)
    {
      case 3: return 2; // SHORT
      case 4: return 4; // LONG
      case 5: return 8; // RATIONAL
      default: return 1;
    }
  }
} // TiffDecoder
