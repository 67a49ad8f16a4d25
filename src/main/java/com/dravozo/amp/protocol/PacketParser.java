package com.dravozo.amp.protocol;

import androidx.annotation.NonNull;
import com.dravozo.amp.protocol2.CommandPacket;
import com.dravozo.amp.protocol2.DataType;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Parser for the serial protocol to read status and configuration data
 * <p>
 * A single packet is encoded as follows:
 * [START] [ID] [DATA_BYTES...] [CRC_LOW] [CRC_HIGH]
 * <p>
 * The start is indicated by 0x80. The IDs are defined in the FieldTypes class. The type mapped to the ID
 * determines the number of data bytes. For string types the first data byte holds the number of
 * characters that follow it.
 * The CRC is a 16-bit value (initial value 0xFFFF, polynomial 0xA001) computed from START to the last
 * data byte, stored little-endian.
 */
public class PacketParser {
  /**
   * Used both for the CRC trailer and for the two-byte readings read in decode.
   */
  private static final ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

  private PacketParser.ParserState state = ParserState.NEW;
  public int typeId;
  private DataType currentType = null;
  private byte[] data;
  private byte[] crc = new byte[2];
  private int dataIndex;
  private int remaining = 0;
  private ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();

  public static byte[] encode(CommandPacket packet) {
    final int packetLength = 2 /* StartChar and CommandId */ +
        packet.getData().length +
        2 /* CRC */;
    final byte[] encodedBytes = new byte[packetLength];
    // -128 is the 0x80 start byte as a signed byte.
    encodedBytes[0] = -128;
    encodedBytes[1] = (byte) packet.getId();
    for (int i = 2; i < packetLength - 2; i++) {
      encodedBytes[i] = packet.getData()[i - 2];
    }
    // With offset 0 the length is also the end index, so the CRC covers start, ID and data but not
    // the trailer.
    final int crc = crc16(encodedBytes, 0, packetLength - 2);
    ByteBuffer crcBuffer = ByteBuffer.wrap(encodedBytes, packetLength - 2, 2);
    // The cast keeps the low 16 bits. Little-endian order puts the low byte first, which is the
    // byte CRC_HALF expects.
    crcBuffer.order(byteOrder).putShort((short) crc);
    return encodedBytes;
  }

  // Reads the first two bytes as an unsigned little-endian 16-bit value.
  private static int readUint16(byte[] bytes) {
    return ByteBuffer.wrap(bytes).order(byteOrder).getShort() & 0xFFFF;
  }

  /**
   * Replays start, ID and data in wire order. For strings, data begins with the length byte, so
   * that byte is covered too.
   */
  private int computeCrc() {
    int crc = 0xFFFF;
    crc = crcStep(crc, (byte) -128);
    crc = crcStep(crc, (byte) typeId);
    for (int i = 0; i < this.data.length; i++) {
      crc = crcStep(crc, this.data[i]);
    }
    return crc;
  }

  private static int crc16(byte[] bytes, int startOffset, int length) {
    int crc = 0xFFFF;
    for (int i = startOffset; i < length; i++) {
      byte b = bytes[i];
      crc = crcStep(crc, b);
    }
    return crc;
  }

  // Process the given byte into the CRC
  private static int crcStep(int crc, byte b) {
    // The mask stops sign extension, so 0x80 enters as 128, not -128.
    crc ^= b & 0xFF;
    for (int j = 0; j < 8; j++) {
      if ((crc & 0x1) != 0) { // Least significant bit.
        crc = ((crc >>> 1) ^ 0xA001) & 0xFFFF;
      } else {
        crc = (crc >>> 1) & 0xFFFF;
      }
    }
    return crc;
  }

  static public float toPsi(int value) {
    // Linear scale: raw 100 gives 100*0.2674-26.227 = 0.513 psi, and raw 972 gives about 233.69.
    return value * 0.2674f - 26.227f;
  }

  public byte getStringLength() {
    return data[0];
  }

  public String getString() throws UnsupportedEncodingException {
    // data[0] is the length byte stored in STRING_LEN, read unsigned, and the characters start at
    // index 1.
    return new String(data, 1, data[0] & 0xFF, "UTF-8");
  }

  /**
   * Updates the internal state to process more data
   * @return true when a complete packet with a valid CRC has been read, false otherwise
   */
  public boolean feed(byte next) {
    int b = next & 0xFF;

    switch (state) {
      case NEW:
        if (b == 128) {
          state = ParserState.ID;
          // Each start byte restarts the raw capture. The start byte itself is written at the end
          // of this call.
          rawBytes.reset();
        } else {
          return false;
        }
        break;
      case ID: {
        if (!FieldTypes.isKnownType(b)) {
          state = ParserState.NEW;
          return false;
        }
        typeId = b;
        this.currentType = FieldTypes.typeOf(typeId);
        // currentType is not null here, because unknown IDs were rejected above.
        if (currentType.equals(DataType.STRING)) {
          state = ParserState.STRING_LEN;
        } else {
          this.remaining = this.currentType.getSize();
          this.data = new byte[this.remaining];
          this.dataIndex = 0;
          state = ParserState.DATA;
        }
        break;
      }
      case STRING_LEN:
        // A zero length is rejected, and parsing waits for the next 0x80.
        if (!currentType.equals(DataType.STRING) || b == 0) {
          state = ParserState.NEW;
          return false;
        }
        this.remaining = b;
        this.data = new byte[b + 1];
        this.dataIndex = 0;
        // The length byte is kept as the first data byte.
        this.data[dataIndex++] = next;
        state = ParserState.DATA;
        break;
      case DATA: {
        this.data[dataIndex++] = next;
        this.remaining--;
        if (this.remaining == 0) {
          state = ParserState.CRC_HALF;
        }
        break;
      }
      case CRC_HALF:
        crc[0] = next;
        state = ParserState.CRC;
        break;
      case CRC: {
        crc[1] = next;
        state = ParserState.NEW;
        // This case returns directly, so its byte is recorded here. The parser is already back in
        // NEW whether or not the CRC matches.
        rawBytes.write(next);
        return computeCrc() == readUint16(crc);
      }
      default:
        return false;
    }

    rawBytes.write(next);
    return false;
  }

  public void decode(PsiReading dest) {
    // Reads the first two data bytes as unsigned little-endian, so the field must hold at least
    // two bytes.
    int intval = readUint16(data);
    // Raw values outside 80..972 are marked empty, which toString shows as "---".
    dest.empty = intval < 80 | intval > 972;
    dest.psi = PacketParser.toPsi(intval);
    // Raw 80 gives about -4.84 psi, so the low end of the accepted range is flagged zero. Raw 99
    // is the first positive value.
    dest.zero = dest.psi < 0;
  }

  private enum ParserState {
    NEW, ID, STRING_LEN, DATA, CRC, CRC_HALF
  }

  public static class PsiReading {
    public float psi = 0;
    public boolean zero = false;
    public boolean empty = false;

    public void copyTo(PsiReading dstReading) {
      dstReading.psi = this.psi;
      dstReading.zero = this.zero;
      dstReading.empty = this.empty;
    }

    @NonNull
    @Override
    public String toString() {
      if (empty) {
        return "---";
      }

      if (zero) {
        return "0";
      }
      return String.format(Locale.US, "%.0f", psi);
    }
  }
}
