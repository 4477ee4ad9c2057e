/*
 * Example: an acquisition unit's round through AcquisitionServerSessionEjbHttpClient against a
 * running acquisition server (the stand-in of stubs/, say), then, where a signed patch file is
 * given, its upload through PatchRemoteEjbHttpClient. Arguments: the server's URL [patch file].
 */
package example;

import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSource;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAudit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAuditDetail;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.Patch;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSession.AuditType;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSessionEjbHttpClient;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.PatchRemoteEjbHttpClient;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Drives one acquisition unit through a round against the server whose URL is the first argument.
 * It registers the unit, lists the data sources assigned to it, opens and closes an Inventory
 * audit on the first of them, and prints that source's closed audits. When a second argument names
 * a patch file, a separate patch client uploads it and prints every active patch. The later
 * session calls depend on ids that earlier answers returned.
 */
public class AcquisitionExample {

	/**
	 * With no arguments, reading args[0] throws ArrayIndexOutOfBoundsException before anything is
	 * sent.
	 */
	public static void main(String[] args) throws Exception {
		String url = args[0];
		AcquisitionServerSessionEjbHttpClient session = new AcquisitionServerSessionEjbHttpClient(url, "example-tenant").setUserJWT("example-token");

		// The id used from here on comes from the server's answer, not from the object sent.
		AcquisitionUnit unit = session.register(
				new AcquisitionUnit("au-example", UUID.randomUUID().toString(), "127.0.0.1", AcquisitionUnit.Status.CONNECTED, 60000, 0));
		System.out.println("Registered " + unit.getName() + " as unit " + unit.getId());

		List<DataSource> toRun = session.getDataSourcesToRun(unit.getId());
		for (DataSource dataSource : toRun) {
			System.out.println("To run: " + dataSource.getId() + " " + dataSource.getName() + " (" + dataSource.getVendor() + " " + dataSource.getModel() + ")");
		}

		// Only the first data source is audited. If none is assigned, get(0) throws
		// IndexOutOfBoundsException and the run ends before any audit opens.
		long dataSourceId = toRun.get(0).getId();
		// The package goes over as its enum name, and the returned id is what closeDsAudit needs
		// to find this audit.
		long auditId = session.createDsAudit(dataSourceId, DataSourceAudit.Package.Inventory.name(), "Acquiring");
		session.closeDsAudit(auditId, AuditType.SUCCESS, "Success", List.of(new DataSourceAuditDetail("inventory collected")), 0);
		// This is asked only after closeDsAudit, so the history can include the audit closed
		// above.
		for (DataSourceAudit audit : session.getClosedAuditHistoryById(dataSourceId)) {
			System.out.println("Closed audit " + audit.getId() + ": " + audit.getPackageName() + " " + audit.getStatus());
		}

		if (args.length > 1) {
			// The patch client is built on its own, so it needs the same URL, tenant and token set
			// again.
			PatchRemoteEjbHttpClient patches = new PatchRemoteEjbHttpClient(url, "example-tenant").setUserJWT("example-token");
			Patch uploaded = patches.uploadPatch(new File(args[1]));
			System.out.println("Uploaded patch " + uploaded.getId() + ": " + uploaded.getName());
			for (Patch patch : patches.getAllActivePatches()) {
				System.out.println("Active patch " + patch.getId() + ": " + patch.getName() + " " + patch.getPatchVersion() + " for data source types "
						+ patch.getAffectedDataSourceTypeIds());
			}
		}
	}
}
