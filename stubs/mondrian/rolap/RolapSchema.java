// Stand-in for Mondrian's mondrian.rolap.RolapSchema: hands out the connection it was made with.
package mondrian.rolap;

import mondrian.olap.Schema;

public class RolapSchema implements Schema {
	private final RolapConnection internalConnection;

	public RolapSchema(RolapConnection internalConnection) {
		this.internalConnection = internalConnection;
	}

	public RolapConnection getInternalConnection() {
		return internalConnection;
	}
}
