/*
 * Stand-in for the acquisition server: its state, in memory.
 */
package stub.acqserver;

import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionServerException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnitLastReported;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSource;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAudit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceBaseline;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceDoesNotExistException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceTestResult;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.Patch;
import com.soltevo.acquisition.aquisitionserverside.interfaces.remote.AcquisitionServerSession;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Units, data sources, audits and patches, each by id, and what the seed file gives.
 */
class StandInState {
	final Map<Long, AcquisitionUnit> units = new LinkedHashMap<>();
	final Map<Long, DataSource> dataSources = new LinkedHashMap<>();
	/** Data source id to the name of the unit it belongs to, as the seed ties them. */
	final Map<Long, String> unitNames = new HashMap<>();
	final Map<Long, DataSourceAudit> audits = new LinkedHashMap<>();
	final Map<Long, Properties> pendingCommands = new HashMap<>();
	final Map<Long, AcquisitionUnitLastReported> lastReported = new HashMap<>();
	final Map<Long, List<DataSourceTestResult>> testResults = new HashMap<>();
	final Map<Long, Patch> patches = new LinkedHashMap<>();
	final Map<Long, List<DataSourceBaseline>> baselines = new HashMap<>();
	String loadedMetaDataVersion;
	String serverVersion;
	boolean deployed;
	private long lastId = 1000;
	private long lastTime;

	/**
	 * The seed file: the metadata and server versions, and data sources as the shared mapper
	 * writes DataSource, each with the name of its acquisition unit.
	 */
	static class Seed {
		String loadedMetaDataVersion;
		String serverVersion;
		List<SeedDataSource> dataSources;
	}

	static class SeedDataSource {
		String acquisitionUnit;
		DataSource dataSource;
	}

	static StandInState load(Path seedFile) throws IOException {
		Seed seed = ObjectMapperAccess.getInstance().get().readValue(seedFile.toFile(), Seed.class);
		StandInState state = new StandInState();
		state.loadedMetaDataVersion = seed.loadedMetaDataVersion;
		state.serverVersion = seed.serverVersion;
		for (SeedDataSource entry : seed.dataSources) {
			state.dataSources.put(entry.dataSource.getId(), entry.dataSource);
			state.unitNames.put(entry.dataSource.getId(), entry.acquisitionUnit);
		}
		state.deployed = true;
		return state;
	}

	long nextId() {
		return ++lastId;
	}

	/**
	 * The current time, made to rise by at least one millisecond a call, so that no two events
	 * share a time and "closed after" and "newest first" are never ties.
	 */
	long now() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
		return lastTime;
	}

	AcquisitionUnit unit(long id) throws AcquisitionServerException {
		AcquisitionUnit unit = units.get(id);
		if (unit == null) {
			throw new AcquisitionServerException("Acquisition unit " + id + " is not registered");
		}
		return unit;
	}

	DataSource dataSource(long id) throws DataSourceDoesNotExistException {
		DataSource dataSource = dataSources.get(id);
		if (dataSource == null) {
			throw new DataSourceDoesNotExistException(id);
		}
		return dataSource;
	}

	DataSourceAudit audit(long id) throws AcquisitionServerException {
		DataSourceAudit audit = audits.get(id);
		if (audit == null) {
			throw new AcquisitionServerException("Audit " + id + " does not exist");
		}
		return audit;
	}

	void queue(long acquisitionUnitId, AcquisitionServerSession.Command command, String value) {
		pendingCommands.computeIfAbsent(acquisitionUnitId, id -> new Properties()).setProperty(command.name(), value);
	}
}
