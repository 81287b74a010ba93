/*
 * Adapts an Android SQLiteProgram to the SqlProgram interface, passing each bind call and close
 * straight through with the same parameter index i. SQLite parameter indices start at 1.
 */
package data.sqlite;

import android.database.sqlite.SQLiteProgram;

import sql.SqlProgram;

class SqliteProgramBinder implements SqlProgram {

	private final SQLiteProgram program;

	SqliteProgramBinder(SQLiteProgram program) {
		super();
		this.program = program;
	}

	@Override
	public void bindLong(int i, long value) {
		program.bindLong(i, value);
	}

	@Override
	public void bindBlob(int i, byte[] value) {
		program.bindBlob(i, value);
	}

	@Override
	public void close() {
		program.close();
	}

	@Override
	public void bindNull(int i) {
		program.bindNull(i);
	}

	@Override
	public void bindString(int i, String value) {
		program.bindString(i, value);
	}

	@Override
	public void bindDouble(int i, double value) {
		program.bindDouble(i, value);
	}
}
