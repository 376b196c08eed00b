// Stand-in for Mondrian's mondrian.rolap.RolapConnection: hands out the DataSource it was made with.
package mondrian.rolap;

import javax.sql.DataSource;

public class RolapConnection {
	private final DataSource dataSource;

	public RolapConnection(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
