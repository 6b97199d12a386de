import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Rows of named scores, highest first, kept as one record in a record store: for each row and
 * entry a UTF name followed by an int value.
 */
public class HighScoreTable {

    private RecordStore store;
    private String defaultName;
    private String[][] names;
    private int[][] values;

    public HighScoreTable(String storeName, String defaultName, int defaultValue,
			  int rows, int count, boolean createIfNecessary)
	throws Exception {
	this.defaultName = defaultName;
	names = new String[rows][count];
	values = new int[rows][count];
	store = RecordStore.openRecordStore(storeName, createIfNecessary);
	DataInputStream in = null;
	if (store.getNumRecords() > 0) {
	    in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
	}
	for (int row = 0; row < rows; row++) {
	    for (int i = 0; i < count; i++) {
		names[row][i] = in == null ? defaultName : in.readUTF();
		values[row][i] = in == null ? defaultValue : in.readInt();
	    }
	}
    }

    /**
     * Enters the value at its rank, below any equal score, with the default name; the last entry
     * drops off. Returns false when the value is no higher than every entry.
     */
    public boolean update(int row, int value) {
	int i = 0;
	while (i < values[row].length && values[row][i] >= value) {
	    i++;
	}
	if (i == values[row].length) {
	    return false;
	}
	for (int j = values[row].length - 1; j > i; j--) {
	    names[row][j] = names[row][j - 1];
	    values[row][j] = values[row][j - 1];
	}
	names[row][i] = defaultName;
	values[row][i] = value;
	return true;
    }

    public int getCount() {
	return values[0].length;
    }

    public String getName(int row, int i) {
	return names[row][i];
    }

    public int getValue(int row, int i) {
	return values[row][i];
    }

    public void setEntry(int row, String name, int i) {
	names[row][i] = name;
    }

    public void save()
	throws Exception {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(bytes);
	for (int row = 0; row < names.length; row++) {
	    for (int i = 0; i < names[row].length; i++) {
		out.writeUTF(names[row][i]);
		out.writeInt(values[row][i]);
	    }
	}
	byte[] data = bytes.toByteArray();
	if (store.getNumRecords() > 0) {
	    store.setRecord(1, data, 0, data.length);
	} else {
	    store.addRecord(data, 0, data.length);
	}
    }
}
