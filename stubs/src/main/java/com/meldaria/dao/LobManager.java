// Stand-in for the ERP platform's legacy BLOB helper.
package com.meldaria.dao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Builds and writes BLOB values for the database type given.
 */
public class LobManager {

	private final int databaseType;

	public LobManager(int databaseType) {
		this.databaseType = databaseType;
	}

	/**
	 * An empty BLOB, to be stored in place of a null one before its content is written.
	 */
	public Blob buildEmptyBlob() throws SQLException {
		return new MemoryBlob(new byte[0]);
	}

	/**
	 * Replaces the content of the BLOB with the given bytes.
	 */
	public void writeToBLOB(Blob blob, byte[] content) throws SQLException {
		byte[] data = content == null ? new byte[0] : content;
		if (blob instanceof MemoryBlob) {
			((MemoryBlob) blob).data = data.clone();
			return;
		}
		blob.truncate(0L);
		if (data.length > 0) {
			blob.setBytes(1L, data);
		}
	}

	public String toString() {
		return "LobManager[databaseType=" + databaseType + "]";
	}

	/**
	 * BLOB held in memory. BLOBs read through the legacy DAO's connection come as this type, so
	 * they can be rewritten and stored back with ResultSet.updateBlob.
	 */
	static final class MemoryBlob implements Blob {
		byte[] data;

		MemoryBlob(byte[] data) {
			this.data = data;
		}

		public long length() {
			return data.length;
		}

		public byte[] getBytes(long pos, int length) {
			int from = (int) pos - 1;
			return Arrays.copyOfRange(data, from, Math.min(data.length, from + length));
		}

		public InputStream getBinaryStream() {
			return new ByteArrayInputStream(data);
		}

		public InputStream getBinaryStream(long pos, long length) {
			return new ByteArrayInputStream(data, (int) pos - 1, (int) length);
		}

		public long position(byte[] pattern, long start) {
			outer: for (int i = (int) start - 1; i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i + 1;
			}
			return -1;
		}

		public long position(Blob pattern, long start) throws SQLException {
			return position(pattern.getBytes(1L, (int) pattern.length()), start);
		}

		public int setBytes(long pos, byte[] bytes) {
			return setBytes(pos, bytes, 0, bytes.length);
		}

		public int setBytes(long pos, byte[] bytes, int offset, int len) {
			int at = (int) pos - 1;
			if (at + len > data.length) {
				data = Arrays.copyOf(data, at + len);
			}
			System.arraycopy(bytes, offset, data, at, len);
			return len;
		}

		public OutputStream setBinaryStream(final long pos) {
			return new ByteArrayOutputStream() {
				public void close() {
					setBytes(pos, toByteArray());
				}
			};
		}

		public void truncate(long len) {
			data = Arrays.copyOf(data, (int) len);
		}

		public void free() {
			data = new byte[0];
		}
	}
}
