/*
 * Maps field ids to the data type each one carries, so a parser can tell whether an id is
 * recognised and how its data is laid out.
 */
package com.dravozo.amp.protocol;

import com.dravozo.amp.protocol2.DataType;
import java.util.HashMap;
import java.util.Map;

public class FieldTypes {
  private static Map<Integer, DataType> typesById = new HashMap<Integer, DataType>() {{
    put(0x00, DataType.STRING);

    put(0x01, DataType.STRING);
    put(0x02, DataType.STRING);
    put(0x04, DataType.STRING);

    put(0x0B, DataType.UINT16);
    put(0x10, DataType.UINT16);
    put(0x0D, DataType.UINT16);
    put(0x12, DataType.UINT16);

    put(0x67, DataType.UINT8);
  }};

  public static boolean isKnownType(int typeId) {
    return typesById.containsKey(typeId);
  }

  /**
   * Returns null for ids not in the map, so callers should test isKnownType first.
   */
  public static DataType typeOf(int typeId) {
    return typesById.get(typeId);
  }
}
