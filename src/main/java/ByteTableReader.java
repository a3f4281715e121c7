/**
 * Splits a byte record into condition and action byte arrays. After byte 1, which is stored as
 * remaining, come a condition count and each condition as a length byte followed by its bytes,
 * then the actions in the same way. For example, {0, 5, 1, 2, 7, 8, 0} yields one condition {7, 8}
 * and no actions. Exceptions are swallowed, leaving the fields partly set.
 */
public final class ByteTableReader {
	public byte remaining;
	public byte conditionCount;
	public byte conditions[][];
	public byte actionCount;
	public byte actions[][];
	
	public final void parse(byte[] data) {
	    int offset = 0;
		try {
		    remaining = data[1];
		    offset = 2;
		    conditionCount = data[offset];
		    offset++;
		    conditions = new byte[conditionCount][];
		    int i;
		    for (i = 0; i < conditionCount; i++) {
		        conditions[i] = new byte[data[offset]];
		        offset++;
		        for (int j = 0; j < conditions[i].length; j++) {
		            conditions[i][j] = data[offset];
		            offset++;
		        }
		    }
		    actionCount = data[offset];
		    offset++;
		    actions = new byte[actionCount][];
		    for (i = 0; i < actionCount; i++) {
		        actions[i] = new byte[data[offset]];
		        offset++;
		        for (int j = 0; j < actions[i].length; j++) {
		            actions[i][j] = data[offset];
		            offset++;
		        }
		    }
		} catch (Exception ex) {
		}
	}
	}
