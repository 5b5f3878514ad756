/*
 * Holds a map's cells, copied row by row from a flat array at width bytes a row, and registered by
 * name in maps.
 */
import java.util.Hashtable;

public final class PilotMap {
	public static Hashtable maps = new Hashtable(); // name -> loaded PilotMap
	public String name;
	public byte[] flags;
	public byte[][] cells; // [row][column], one byte a cell

	public boolean load(byte[] data, int width, int height) {
		// If the data is too short, nothing changes; a 2x2 map needs 4 bytes.
		if (data.length < width * height)
			return false;
		cells = new byte[height][width];
		for (int y = 0; y < height; y++)
			System.arraycopy(data, y * width, cells[y], 0, width);
		maps.put(name, this);
		return true;
	}
}
