import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TrackData {

	public String name;
	public boolean ready = true;

	public short[] header = new short[3];
	public short[] vertices;
	public int[] packedValues;
	public SpriteSheet[] segments;
	public byte[] opcodes;

	private static final int[] opcodeArgCounts =new int[] {3,4,5,5,5,3,3,3,3,3};
	public static int opcodeStride;
	public boolean segmentsDirty = false;
	private static int[] opcodeBuffer = new int[16];

	public static final void collectGarbage()
	{
		System.gc();
	}

	public TrackData(String cachedName) {

		name = cachedName;
		load(name + ".m2d");
	}

	private void linkSegments() {
		int offset = 0;
		int[] inst;
		while ((inst = readOpcode(offset)) != null) {
			if ((inst[0] == 7) || (inst[0] == 6)) {
				int segIdx = inst[3];
				int baseYIdx = inst[1] * 3 + 1;
				int ratioYIdx = inst[2] * 3 + 1;
				int diff = Math.abs(vertices[baseYIdx] - vertices[ratioYIdx]);
				SpriteSheet tex = segments[segIdx];
				if (tex.pixels != null)
					tex.frames = SpriteSheet.splitFrames(tex,diff);
				segmentsDirty = true;
				tex.pixels = null;
			}
			offset += opcodeStride;
		}
	}

	public final void load(String chi) {
		try {
			final ByteArrayInputStream by3dfile = new ByteArrayInputStream(
					ResourceLoader.loadResource("/" + chi));
			DataInputStream datainputstream3dfile = new DataInputStream(
					by3dfile);

				header[0] = datainputstream3dfile.readShort();
				header[1] = datainputstream3dfile.readShort();
				header[2] = datainputstream3dfile.readShort();
				final short vert = datainputstream3dfile.readShort();
				vertices = new short[vert * 3];
				for (int idx = 0; idx < vert * 3; idx++) {
					vertices[idx] = datainputstream3dfile.readShort();
				}
				final short norm = datainputstream3dfile.readShort();
				packedValues = new int[norm];
				for (int idx = 0; idx < norm; idx++) {
					packedValues[idx] = datainputstream3dfile.readInt();
				}
				final short trii = datainputstream3dfile.readShort();
				segments = new SpriteSheet[trii];
				for (int idx = 0; idx < trii; idx++) {
					short len;
					byte[] ca = new byte[len = datainputstream3dfile.readShort()];
					char[] cc = new char[len];
					datainputstream3dfile.read(ca);
					for (int i = 0; i < len; i++) {
						cc[i] = (char) (ca[i] & 0xff);
					}
					segments[idx] = SpriteSheet.getSprite(String.valueOf(cc));
				}
				opcodes = new byte[datainputstream3dfile.readShort()];
				datainputstream3dfile.read(opcodes);
				final byte coli = datainputstream3dfile.readByte();
				ready = (coli == 0 ? false : true);
				datainputstream3dfile.close();

		} catch (Exception lw3d) {
			throw new RuntimeException("/" + chi + ": " + lw3d);
		}
		linkSegments();
	}

	public final int[] readOpcode(int lw3dp) {
		if (lw3dp >= opcodes.length) {
			return null;
		}
		int opcode = (opcodes[lw3dp++] & 0xff);
		int idx = lw3dp;
		opcodeStride = opcodeArgCounts[opcode - 1] + 1;
		opcodeBuffer[0] = opcode;
		for (int i = 1; i < opcodeStride; i++) {
			opcodeBuffer[i] = (opcodes[idx++] & 0xff);
		}
		return opcodeBuffer;
	}
}
