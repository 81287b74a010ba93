/*
 * Adds the SQLiteStatement execute calls to the binder. It keeps a second reference to the same
 * object, typed as a statement, so those calls need no cast.
 */
package data.sqlite;

import android.database.sqlite.SQLiteStatement;

import sql.SqlStatement;

class SqliteStatementWrapper extends SqliteProgramBinder implements SqlStatement {

	private final SQLiteStatement statement;

	SqliteStatementWrapper(SQLiteStatement program) {
		super(program);
		statement = program;
	}

	@Override
	public long executeInsert() {
		return statement.executeInsert();
	}

	@Override
	public int executeUpdateDelete() {
		return statement.executeUpdateDelete();
	}

}
