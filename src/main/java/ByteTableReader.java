public final class ByteTableReader {
	public byte header;
	public byte groupCount;
	public byte groups[][];
	public byte secondGroupCount;
	public byte secondGroups[][];
	
	/**
	 * Byte 0 is skipped. Each group is a length byte followed by that many bytes. Counts are
	 * signed, so a value above 127 throws, and every exception is silently dropped.
	 */
	public final void parse(byte[] data) {
	    int offset = 0;
		try {
		    header = data[1];
		    offset = 2;
		    groupCount = data[offset];
		    offset++;
		    groups = new byte[groupCount][];
		    int i;
		    for (i = 0; i < groupCount; i++) {
		        groups[i] = new byte[data[offset]];
		        offset++;
		        for (int j = 0; j < groups[i].length; j++) {
		            groups[i][j] = data[offset];
		            offset++;
		        }
		    }
		    secondGroupCount = data[offset];
		    offset++;
		    secondGroups = new byte[secondGroupCount][];
		    for (i = 0; i < secondGroupCount; i++) {
		        secondGroups[i] = new byte[data[offset]];
		        offset++;
		        for (int j = 0; j < secondGroups[i].length; j++) {
		            secondGroups[i][j] = data[offset];
		            offset++;
		        }
		    }
		} catch (Exception ex) {
		}
	}
	}
