/*
 * Keeps a small string-keyed map of byte arrays in memory, persisted as record 1 of the "rms"
 * record store. The first putRecord or getRecord loads the map, and saveRecords writes the whole
 * map back. The entry count and every length are stored in one byte each, so only their low 8 bits
 * are kept.
 */
import javax.microedition.rms.RecordStore;

final class RecordStorage{
	/**
	 * These are parallel arrays, null until the first load.
	 */
	private static byte[][] keys, values;

	private static void loadRecords(){
		try{
            // Passing false means a missing store is not created, and that failure leaves an empty
            // map.
            RecordStore store = RecordStore.openRecordStore("rms", false);
            int size, pos = 1, keyLength, valueLength;
            byte[] data = store.getRecord(1);
            keys = new byte[size = data[0]&255][];
            values = new byte[size][];
            --size;

			while (size >= 0){
				keys[size] = new byte[keyLength = data[pos++]&255];
				System.arraycopy(data, pos, keys[size], 0, keyLength);
				pos += keyLength;
                values[size] = new byte[valueLength = data[pos++]&255];
				System.arraycopy(data, pos, values[size], 0, valueLength);
				pos += valueLength;
				--size;
            }
            
			store.closeRecordStore();
        }catch (Exception e){
            keys = new byte[0][];
            values = new byte[0][];
        }
    }

	// layout: entry count, then per entry key length, key, value length, value
	public static void saveRecords(){
		try{
			int i = 1, k = keys.length, pos;
            --k;
            
			while (k >= 0) i += 2 + keys[k].length + values[k--].length;
            
			byte[] data = new byte[i];
			k = keys.length;
			pos = 1;
			data[0] = (byte)k;
            --k;

			// Entries are written from the last index down. loadRecords also fills from the last
			// index down, so the order survives a round trip.
			while (k >= 0){
				data[pos++] = (byte)keys[k].length;
				System.arraycopy(keys[k], 0, data, pos, keys[k].length);
				pos += keys[k].length;
                data[pos++] = (byte)(values[k].length);
                System.arraycopy(values[k], 0, data, pos, values[k].length);
                pos += values[k].length;
                --k;
            }
            
			RecordStore store = RecordStore.openRecordStore("rms", true);

			// The first save adds the record, and later saves overwrite record 1.
			if (store.getNumRecords() == 0){
				store.addRecord(data, 0, i);
            }else{
				store.setRecord(1, data, 0, i);
            }
            
			store.closeRecordStore();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
	/**
	 * A matching key has its value replaced in place. A new key is appended by copying into arrays
	 * one longer. The value array is stored as given.
	 */
	public static void putRecord(final String key, final byte[] value){
		if (keys == null){
			loadRecords();
        }

		byte[] keyBytes = key.getBytes();
		int i = keyBytes.length, j = keys.length;
        --j;

		while (j >= 0){
			if (i == keys[j].length){
                int n = i - 1;
				while (n >= 0 && keyBytes[n] == keys[j][n]) {
                    --n;
                }

				if (n < 0){
					values[j] = value;
					return;
                }
                
            }
            
			--j;
        }
        
		byte[][] newKeys = new byte[(j = keys.length) + 1][];
        byte[][] newValues = new byte[j + 1][];
        newKeys[j] = keyBytes;
        newValues[j] = value;
        
		while (--j >= 0){
			newKeys[j] = keys[j];
            newValues[j] = values[j];
        }
        
		keys = newKeys;
        values = newValues;
    }
    
	/**
	 * Returns the stored array itself, or null when the key is absent.
	 */
	public static byte[] getRecord(final String key){
		if (keys == null){
			loadRecords();
        }

		byte[] keyBytes = key.getBytes();
		int i = keyBytes.length, j = keys.length;
        --j;
        
		while (j >= 0){
			if (i == keys[j].length){
                int n = i - 1;
				while (n >= 0 && keyBytes[n] == keys[j][n]) --n;
				if (n < 0){
					return values[j];
                }
            }
            --j;
        }
        
		return null;
    }
}
