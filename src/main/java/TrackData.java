/*
 * Loads a binary .m2d model resource, reading in order: three header shorts, vertex triples,
 * packed ints, textures by name, an opcode byte stream and a ready flag. It then walks the opcodes
 * and splits the texture of each type 6 or 7 instruction into frames sized by the vertical
 * distance between two of its vertices. readOpcode writes into one static buffer and sets the
 * static opcodeStride, so a caller must step by opcodeStride and copy any result it keeps before
 * the next call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TrackData {

	public String name;
	public boolean ready = true;

	public short[] header = new short[3];
	public short[] vertices;
	public int[] packedValues;
	public SpriteSheet[] textures;
	public byte[] opcodes;

	/**
	 * Indexed by opcode - 1; an opcode of 0 or above 10 falls outside and throws.
	 */
	private static final int[] opcodeArgCounts =new int[] {3,4,5,5,5,3,3,3,3,3};
	public static int opcodeStride;
	public boolean texturesSplit = false;
	/**
	 * Shared by every instance and overwritten by each readOpcode call.
	 */
	private static int[] opcodeBuffer = new int[16];

	public static final void collectGarbage()
	{
		System.gc();
	}

	public TrackData(String cachedName) {

		name = cachedName;
		load(name + ".m2d");
	}

	private void splitTextures() {
		int offset = 0;
		int[] inst;
		while ((inst = readOpcode(offset)) != null) {
			if ((inst[0] == 7) || (inst[0] == 6)) {
				int textureIndex = inst[3];
				// Index * 3 + 1 selects the y coordinate of a vertex.
				int baseYIdx = inst[1] * 3 + 1;
				int ratioYIdx = inst[2] * 3 + 1;
				int diff = Math.abs(vertices[baseYIdx] - vertices[ratioYIdx]);
				SpriteSheet tex = textures[textureIndex];
				if (tex.pixels != null)
					tex.frames = SpriteSheet.splitFrames(tex,diff);
				texturesSplit = true;
				// Clearing pixels means another model sharing this sheet skips a second split.
				tex.pixels = null;
			}
			offset += opcodeStride;
		}
	}

	public final void load(String fileName) {
		try {
			final ByteArrayInputStream bytes = new ByteArrayInputStream(
					ResourceLoader.loadResource("/" + fileName));
			DataInputStream in = new DataInputStream(
					bytes);

				header[0] = in.readShort();
				header[1] = in.readShort();
				header[2] = in.readShort();
				final short vertexCount = in.readShort();
				vertices = new short[vertexCount * 3];
				for (int idx = 0; idx < vertexCount * 3; idx++) {
					vertices[idx] = in.readShort();
				}
				final short valueCount = in.readShort();
				packedValues = new int[valueCount];
				for (int idx = 0; idx < valueCount; idx++) {
					packedValues[idx] = in.readInt();
				}
				final short textureCount = in.readShort();
				textures = new SpriteSheet[textureCount];
				for (int idx = 0; idx < textureCount; idx++) {
					short len;
					// Name bytes map one-to-one onto chars 0..255.
					byte[] nameBytes = new byte[len = in.readShort()];
					char[] nameChars = new char[len];
					in.read(nameBytes);
					for (int i = 0; i < len; i++) {
						nameChars[i] = (char) (nameBytes[i] & 0xff);
					}
					textures[idx] = SpriteSheet.getSprite(String.valueOf(nameChars));
				}
				opcodes = new byte[in.readShort()];
				in.read(opcodes);
				final byte readyFlag = in.readByte();
				ready = (readyFlag == 0 ? false : true);
				in.close();

		} catch (Exception e) {
			// Any read failure is rethrown with the resource path.
			throw new RuntimeException("/" + fileName + ": " + e);
		}
		splitTextures();
	}

	public final int[] readOpcode(int offset) {
		if (offset >= opcodes.length) {
			return null;
		}
		int opcode = (opcodes[offset++] & 0xff);
		int idx = offset;
		opcodeStride = opcodeArgCounts[opcode - 1] + 1;
		opcodeBuffer[0] = opcode;
		for (int i = 1; i < opcodeStride; i++) {
			opcodeBuffer[i] = (opcodes[idx++] & 0xff);
		}
		return opcodeBuffer;
	}
}
