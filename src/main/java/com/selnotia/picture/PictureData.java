/*
 * Holds one picture: its bytes, format, two GUIDs, use count, size and CRC32 checksum. The picture
 * data lives either in its own buffer or in a shared PictureRecord from a cache. When a record is
 * set, data, GUIDs, name and hash come from the record. The constructors detect the format and may
 * re-encode the data through GifEncoder or MetafileConverter, and setContent then stores the
 * buffer, checksum and dimensions. For output, indexOfFormat picks a format index, which
 * mapRecordCode and getPresetWidth turn into a record type and instance. writeData writes the GUID
 * prefix and the data, and writeTo wraps that in a header whose length is patched in afterwards.
 */
package com.selnotia.picture;

import com.selnotia.PictureImage;
import com.selnotia.io.Buffers;
import com.selnotia.io.RecordWriter;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.Guid;
import com.selnotia.util.IndexEntry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * 图片数据
 */
public class PictureData extends IndexEntry implements PictureEntry, com.selnotia.image.ImageTypes, com.selnotia.core.PictureData
{
	/**
	 * The format kind that reads its own dimensions; isPictureFormat tests for it, and the three
	 * metafile constants are instances of it.
	 */
	public static class PictureFormat extends com.selnotia.image.ImageFormat
	{
		@Override
		public com.selnotia.image.ImageInfo createInfo(ByteBuffer bytebuffer)
		{
			return new PictureInfo(bytebuffer, this);
		}

		public PictureFormat()
		{
		}
	}

	public static class PictureInfo implements com.selnotia.image.ImageInfo
	{
		ByteBuffer buffer;
		com.selnotia.image.ImageFormat format;
		int rawWidth;
		int rawHeight;

		public int getPixelHeight()
		{
			// Rounds half up, e.g. a raw value of 914400 gives 96; the product is computed in double,
			// so large raw values do not wrap.
			return (int)(((double)rawHeight * 96) / 914400D + 0.5D);
		}

		public int getPixelWidth()
		{
			return (int)(((double)rawWidth * 96) / 914400D + 0.5D);
		}

		public int getRawHeight()
		{
			return rawHeight;
		}

		public int getRawWidth()
		{
			return rawWidth;
		}

		PictureInfo(ByteBuffer bytebuffer, com.selnotia.image.ImageFormat format)
		{
			// Reads from a duplicate, so the caller's position is untouched: two little-endian
			// ints, 20 bytes past the current position.
			buffer = bytebuffer.duplicate();
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.mark();
			this.format = format;
			Buffers.skip(buffer, 20);
			rawWidth = buffer.getInt();
			rawHeight = buffer.getInt();
		}
	}


	public static final com.selnotia.image.ImageFormat METAFILE = new PictureFormat();
	public static final com.selnotia.image.ImageFormat PLACEABLE_METAFILE = new PictureFormat();
	public static final com.selnotia.image.ImageFormat OTHER_METAFILE = new PictureFormat();
	/**
	 * NO_FORMAT marks a cleared picture (isBlank); RAW_FORMAT is used for undetected data; neither
	 * is a PictureFormat, so both count as non-standard.
	 */
	public static final com.selnotia.image.ImageFormat NO_FORMAT = new com.selnotia.image.ImageFormat();
	public static final com.selnotia.image.ImageFormat RAW_FORMAT = new com.selnotia.image.ImageFormat();
	com.selnotia.image.ImageFormat format;
	short fillMode;
	/**
	 * Use count: isInUse while above zero; addPicture in the list increments it and removeUnused
	 * clears pictures left at zero.
	 */
	int refCount;
	/**
	 * Also read as isCompressed: it adds the primary GUID to written data and sets the low bit of
	 * the record instance.
	 */
	boolean locked;
	public int rawWidth;
	public int rawHeight;
	int dpiX;
	int dpiY;
	/**
	 * Written as one byte after the GUIDs for non-standard formats; new pictures built from bytes
	 * get 255.
	 */
	int trailer;
	private String name;
	private Guid primaryGuid;
	private Guid secondaryGuid;
	private long checksum;
	private ByteBuffer buffer;
	private PictureImage cachedImage;
	private PictureRecord record;

	PictureData(byte data[], boolean convertDib)
	{
		primaryGuid = new Guid();
		secondaryGuid = new Guid();
		if (data == null)
		{
			clear();
		} else
		{
			ByteBuffer bytebuffer = Buffers.wrap(data);
			com.selnotia.image.ImageFormat format = com.selnotia.image.ImageFormat.detect(bytebuffer);
			// CONVERTIBLE_FORMAT data is always re-encoded; a failed conversion leaves format null
			// for the fallback below.
			if (format == CONVERTIBLE_FORMAT)
			{
				byte converted[] = (new com.selnotia.gif.GifEncoder()).convert(data, 0, (short)-1);
				if (converted == null)
				{
					format = null;
				} else
				{
					format = CONVERTED_FORMAT;
					data = converted;
					bytebuffer = Buffers.wrap(converted);
				}
			} else
			{
					// DIB data is re-encoded only if convertDib is set; otherwise it stays
					// DIB_FORMAT and only the file header may be removed.
					if (format == DIB_FORMAT)
					{
						if (convertDib)
						{
							byte converted[] = (new com.selnotia.gif.GifEncoder()).convert(data, 0, (short)7);
							if (converted == null)
							{
								format = null;
							} else
							{
								format = CONVERTED_FORMAT;
								data = converted;
								bytebuffer = Buffers.wrap(converted);
							}
						} else
						if (data.length > 14 && data[0] == 66 && data[1] == 77)
						{
							// skip the 14-byte "BM" file header
							byte withoutHeader[] = new byte[data.length - 14];
							System.arraycopy(data, 14, withoutHeader, 0, withoutHeader.length);
							bytebuffer = Buffers.wrap(withoutHeader);
						}
					}
			}
			// A null format, from a failed conversion or from no detection, is handled here: data
			// starting with the two bytes checked here goes through MetafileConverter as
			// PLACEABLE_METAFILE, and any other data is kept as RAW_FORMAT.
			if (format == null)
				if ((data[0] & 0xff) == 215 && (data[1] & 0xff) == 205)
				{
					format = PLACEABLE_METAFILE;
					com.selnotia.gif.MetafileConverter converter = new com.selnotia.gif.MetafileConverter(this);
					data = converter.convert(data);
					bytebuffer = Buffers.wrap(data);
				} else
				{
					format = RAW_FORMAT;
				}
			short fillMode = 0;
			int refCount = 0;
			Guid guid = Guid.create();
			Guid secondaryGuid = Guid.create();
			setContent(bytebuffer, format, null, fillMode, refCount, guid, secondaryGuid, false, 255);
		}
	}

	/**
	 * The index is used both as the cache index to try first and as the trailer value when no
	 * cached record is found.
	 */
	PictureData(byte data[], com.selnotia.image.ImageFormat format, String name, short fillMode, int refCount, Guid guid,
			Guid secondaryGuid, boolean locked, CacheOwner cacheowner, int index)
	{
		primaryGuid = new Guid();
		this.secondaryGuid = new Guid();
		if (data != null)
		{
			PictureCache picturecache = PictureCache.of(cacheowner);
			PictureRecord record = picturecache.get(index);
			// The cached record at index is used only if its key matches guid; otherwise the cache
			// is searched by guid.
			if (record == null || !record.getKey().matches(guid))
				record = picturecache.find(guid);
			if (record != null)
				setRecord(record, format, refCount);
		}
		// With no matching record, the bytes are stored directly, and index becomes the trailer.
		if (!hasRecord())
			setContent(data == null ? null : Buffers.wrap(data), format, name, fillMode, refCount, guid, secondaryGuid, locked, index);
	}

	public PictureData(PictureRecord record) {
		this.primaryGuid = new Guid();
		this.secondaryGuid = new Guid();
		setRecord(record, DIB_FORMAT, 1);
	}

	/**
	 * The picture of a store entry: a stored record is used as it is, another picture is copied.
	 */
	public PictureData(PictureEntry entry)
	{
		this();
		if (entry instanceof PictureRecord)
			setRecord((PictureRecord)entry, DIB_FORMAT, 1);
		else if (entry instanceof PictureData)
			copy((PictureData)entry, null);
	}

	private PictureData()
	{
		primaryGuid = new Guid();
		secondaryGuid = new Guid();
	}

	public int incrementCount() {
		return ++refCount;
	}

	@Override
	public void clear() {
		// A linked record is cleared in place, but the reference is kept, so hasRecord stays true.
		format = NO_FORMAT;
		fillMode = 0;
		refCount = 0;
		primaryGuid.clear();
		secondaryGuid.clear();
		name = null;
		buffer = null;
		locked = false;
		rawHeight = rawWidth = 0;
		checksum = 0L;
		if (hasRecord())
			record.clear();
	}


	@Override
	public Copyable2 newInstance(CopyInfo copyinfo)
	{
		return new PictureData();
	}

	@Override
	public int compare(Constraint constraint, CopyInfo copyinfo)
	{
		PictureData picturedata = (PictureData)constraint;
		// Two record-backed pictures match only by GUID; the result is 0 or 1, equal or not, never
		// an order.
		if (hasRecord() && picturedata.hasRecord())
			return record.guid.matches(picturedata.record.guid) ? 0 : 1;
		if ((format != picturedata.format || fillMode != picturedata.fillMode)
				|| !sameContent(picturedata))
			return 1;
		return 0;
	}

	@Override
	public void copy(Constraint constraint, CopyInfo copyinfo)
	{
		PictureData picturedata = (PictureData)constraint;
		format = picturedata.format;
		fillMode = picturedata.fillMode;
		refCount = picturedata.refCount;
		primaryGuid.set(picturedata.primaryGuid);
		secondaryGuid.set(picturedata.secondaryGuid);
		locked = picturedata.locked;
		name = picturedata.name;
		rawWidth = picturedata.rawWidth;
		rawHeight = picturedata.rawHeight;
		dpiX = picturedata.dpiX;
		dpiY = picturedata.dpiY;
		checksum = picturedata.checksum;
		// The buffer is duplicated, sharing bytes but with its own position; the record reference
		// is shared.
		setBuffer(picturedata.buffer);
		record = picturedata.record;
	}

	@Override
	public int hashCode()
	{
		if (hasRecord())
			return record.hashCode();
		else
			return (int)checksum;
	}

	public PictureImage getImage(ImageLoader loader)
	{
		if (cachedImage == null)
			cachedImage = loader.load(buffer, format);
		return cachedImage;
	}

	public com.selnotia.image.ImageFormat getFormat()
	{
		return format;
	}

	public byte[] getData()
	{
		if (hasRecord())
			return record.data;
		if (buffer != null)
			return buffer.array();
		else
			return null;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public Guid getPrimaryGuid()
	{
		if (hasRecord())
			return record.guid;
		else
			return primaryGuid;
	}

	public Guid getSecondaryGuid()
	{
		if (hasRecord())
			return record.guid;
		else
			return secondaryGuid;
	}

	public boolean isBlank()
	{
		return format == NO_FORMAT;
	}

	public boolean isStandardFormat()
	{
		return isPictureFormat(format);
	}

	public static boolean isPictureFormat(com.selnotia.image.ImageFormat format)
	{
		return format instanceof PictureFormat;
	}

	public boolean isInUse()
	{
		return refCount > 0;
	}

	public void resetCount()
	{
		refCount = 0;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	String getName()
	{
		if (hasRecord())
		{
			return null;
		} else
		{
			return name;
		}
	}

	PictureRecord getRecord()
	{
		if (hasRecord())
			return record;
		else
			return null;
	}

	void setRecord(PictureRecord record, com.selnotia.image.ImageFormat format, int refCount)
	{
		// A null record is ignored and leaves the current state as it was.
		if (record != null)
		{
			this.record = record;
			this.format = format;
			this.refCount = refCount;
			trailer = record.trailer;
			updateChecksum();
		}
	}

	void assignRecord(PictureRecord record)
	{
		// Unlike setRecord, this leaves format, count, trailer and checksum unchanged.
		this.record = record;
	}

	private boolean sameContent(PictureData picturedata)
	{
		if (checksum == picturedata.checksum)
		{
			// Two null buffers match; otherwise ByteBuffer.equals compares the remaining bytes.
			if (buffer == null || picturedata.buffer == null)
				return buffer == picturedata.buffer;
			else
				return buffer.equals(picturedata.buffer);
		} else
		{
			return false;
		}
	}

	private void setBuffer(ByteBuffer bytebuffer)
	{
		if (bytebuffer == null)
			buffer = null;
		else
			buffer = bytebuffer.duplicate();
	}

	private void updateChecksum()
	{
		if (hasRecord())
		{
			CRC32 crc32 = new CRC32();
			crc32.update(record.data, 0, record.data.length);
			checksum = crc32.getValue();
		} else
		if (buffer != null)
		{
			CRC32 crc32_2 = new CRC32();
			// The checksum covers limit bytes from the array offset.
			crc32_2.update(buffer.array(), buffer.arrayOffset(), buffer.limit());
			checksum = crc32_2.getValue();
		} else
		{
			checksum = 0L;
		}
	}

	public boolean hasRecord()
	{
		return record != null;
	}

	private void setContent(ByteBuffer bytebuffer, com.selnotia.image.ImageFormat format, String name, short fillMode, int refCount, Guid guid,
			Guid secondaryGuid, boolean locked, int trailer)
	{
		buffer = bytebuffer;
		updateChecksum();
		this.format = format;
		try
		{
			// If reading the info fails, the raw size becomes 0 while dpiX and dpiY keep their
			// previous values.
			com.selnotia.image.ImageInfo info = format.createInfo(bytebuffer);
			rawWidth = info.getRawWidth();
			rawHeight = info.getRawHeight();
			dpiX = info.getPixelWidth();
			dpiY = info.getPixelHeight();
		}
		catch (Exception exception)
		{
			rawWidth = rawHeight = 0;
		}
		this.name = name;
		this.fillMode = fillMode;
		this.refCount = refCount;
		// The given GUID objects replace the fields instead of being copied into them.
		primaryGuid = guid;
		this.secondaryGuid = secondaryGuid;
		this.locked = locked;
		this.trailer = trailer;
	}

	public int indexOfFormat()
	{
		// Searches chartModel from the end by identity; when nothing matches, i drops to -1 and
		// the method returns 1.
		int i = chartModel.length;
		do
		{
			int j = i;
			i = j - 1;
			if (j > 0)
			{
				if (chartModel[i] != format)
					continue;
				break;
			}
			i = 1;
			break;
		} while (true);
		return i;
	}

	public short mapRecordCode(int i)
	{
		switch (i)
		{
		case 1: // '\001'
			// Indexes 1 to 7 give the codes -4071 up to -4065; any other index, 0 included, gives
			// -4072.
			return -4071;

		case 2: // '\002'
			return -4070;

		case 3: // '\003'
			return -4069;

		case 4: // '\004'
			return -4068;

		case 5: // '\005'
			return -4067;

		case 6: // '\006'
			return -4066;

		case 7: // '\007'
			return -4065;
		}
		return -4072;
	}

	public short getPresetWidth(int i)
	{
		short word0;
		switch (i)
		{
		case 1: // '\001'
			word0 = 0;
			break;

		case 2: // '\002'
			word0 = 980;
			break;

		case 3: // '\003'
			word0 = 534;
			break;

		case 4: // '\004'
			word0 = 1346;
			break;

		case 5: // '\005'
			word0 = 1130;
			break;

		case 6: // '\006'
			word0 = 1760;
			break;

		case 7: // '\007'
			word0 = 1960;
			break;

		default:
			word0 = 0;
			break;
		}
		if (locked)
			word0 |= 1;
		return word0;
	}

	public void writeData(int i, ByteBuffer bytebuffer)
	{
		switch (i)
		{
		case 2: // '\002'
		case 3: // '\003'
		case 4: // '\004'
		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
			// Only indexes 2 to 7 get the prefix: secondary GUID, primary GUID if locked, then the
			// trailer byte if the format is non-standard.
			bytebuffer.put(getSecondaryGuid().bytes);
			if (locked)
				bytebuffer.put(getPrimaryGuid().bytes);
			if (!isStandardFormat())
				bytebuffer.put((byte)trailer);
			break;

		default:
			break;
		}
		bytebuffer.put(getData());
	}

	public void writeRecord(int formatIndex, RecordWriter writer)
	{
		// Reserves 33 bytes beyond the data for the prefix that writeData may add.
		writer.reserve(33 + getData().length);
		writeData(formatIndex, writer.getBuffer());
	}

	public boolean isCompressed()
	{
		return locked;
	}

	public void writeTo(ShapeProperties shapeproperties)
	{
		int formatIndex = indexOfFormat();
		short recordType = mapRecordCode(formatIndex);
		short recordInstance = getPresetWidth(formatIndex);
		int length = 8 + getSecondaryGuid().toByteArray().length + (isCompressed() ? getPrimaryGuid().toByteArray().length : 0)
				+ (isStandardFormat() ? 0 : 1) + getData().length;
		ByteBuffer bytebuffer = shapeproperties.allocate((short)390, length);
		// The instance goes into the top 12 bits of the first short, and the type follows in the
		// second.
		bytebuffer.putShort((short)(recordInstance << 4));
		bytebuffer.putShort(recordType);
		// reserve the length field and fill it in once the data is written
		int lengthPos = bytebuffer.position();
		Buffers.skip(bytebuffer, 4);
		int dataStart = bytebuffer.position();
		writeData(formatIndex, bytebuffer);
		// The absolute putInt fills in the bytes written by writeData without moving the position.
		bytebuffer.putInt(lengthPos, bytebuffer.position() - dataStart);
		shapeproperties.commit((short)390, bytebuffer);
	}

	/**
	 * A part of a picture's record in the store: its bytes.
	 */
	public static class Block
	{
		/**
		 * Holds the array as given, without copying it.
		 */
		public final byte[] data;

		public Block(byte[] data)
		{
			this.data = data;
		}
	}

	// The parts of the picture's record as a pattern fill writes it: the BLIP type of the format,
	// the record type and instance of that type, the uid that heads the data, the second uid that
	// follows it when the picture is compressed, and the tag byte that non-standard formats add.

	public int getFormatIndex()
	{
		return indexOfFormat();
	}

	public short getRecordType(int formatIndex)
	{
		return mapRecordCode(formatIndex);
	}

	public short getRecordInstance(int formatIndex)
	{
		return getPresetWidth(formatIndex);
	}

	public Block getHeader()
	{
		return new Block(getSecondaryGuid().bytes);
	}

	public boolean hasTrailer()
	{
		// True exactly when writeData adds the primary GUID after the header.
		return isCompressed();
	}

	public Block getTrailer()
	{
		return new Block(getPrimaryGuid().bytes);
	}

	public boolean isTerminated()
	{
		return isStandardFormat();
	}

	public byte[] getBytes()
	{
		return getData();
	}

	public void write(int formatIndex, ByteBuffer bytebuffer)
	{
		writeData(formatIndex, bytebuffer);
	}
}
