package com.soltevo.acquisition.aquisitionserverside.interfaces.remote;

import com.fasterxml.jackson.core.type.TypeReference;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionServerException;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceStatusConclusion;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.Patch;
import com.soltevo.oci.platform.http.RmiHttpClient;
import com.soltevo.oci.platform.http.RmiHttpFacade;

import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;

/**
 * Client facade for the PatchRemote REST endpoints of the acquisition server. Each call builds a
 * fresh RmiHttpClient from the base URL and tenant held by RmiHttpFacade, plus the JWT set on this
 * instance. Every call except setServerVersion passes AcquisitionServerException.class to execute.
 */
public class PatchRemoteEjbHttpClient extends RmiHttpFacade {

	private static final String EJB_URL_PREFIX = "/acq_server/rest/ejb/PatchRemote";

	// Additional JSON Web Token authentication data.
	private String jwtAuthData = null;

	/**
	 * The client facade constructor takes the server URL and tenant name.
	 */
	public PatchRemoteEjbHttpClient(String serverRemoteUrl, String tenantId) {
		super(serverRemoteUrl, tenantId);
	}

	/**
	 * Stores the token sent with every later call on this instance. Returns this so the call can
	 * be chained after the constructor. Until it is called, null is passed to withUserJWT.
	 */
	public PatchRemoteEjbHttpClient setUserJWT(String jwtAuthData) {
		this.jwtAuthData = jwtAuthData;
		return this;
	}

	/**
	 * This method returns all currently active patches and thier current state, status and start and end times.
	 * 
	 * @return A list of all currently active patches and thier current state, status and start and end times.
	 * 
	 * @throws AcquisitionServerException
	 */
	public List<Patch> getAllActivePatches() throws AcquisitionServerException {

		// The anonymous TypeReference keeps the List<Patch> element type, which a plain Class
		// cannot carry after erasure. Without it the elements would not be read as Patch.
		return RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/getAllActivePatches")
				.responseType(new TypeReference<List<Patch>>() {
				}).withUserJWT(jwtAuthData).build().execute(AcquisitionServerException.class);
	}

	/**
	 * Returns the patch identified by the patchId parameter.
	 * 
	 * @param patchId
	 *            The unique id that identifies the patch in the database.
	 * @return The patch details.
	 * @throws AcquisitionServerException
	 */
	public Patch findActivePatch(long patchId) throws AcquisitionServerException {

		// The request parameter names must match what the endpoint reads. patchId is sent in its
		// decimal string form, for example 42 becomes "42".
		Map<String, String> params = new HashMap<String, String>() {
			{
				put("patchId", String.valueOf(patchId));
			}
		};

		return RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/findActivePatch").params(params)
				.responseClass(Patch.class).withUserJWT(jwtAuthData).build().execute(AcquisitionServerException.class);
	}

	/**
	 * Retrieves the patch meta data from the patch binaries file.
	 * 
	 * @param patchFile
	 *            The patch binaries file to get meta data from.
	 * @return the patch instance created with patch meta data from the binaries patch file.
	 * @throws AcquisitionServerException
	 */
	public Patch getPatchMetaData(File patchFile) throws AcquisitionServerException {
		try {
			MultipartFormDataOutput multipartFormDataOutput = new MultipartFormDataOutput();

			// The FileInputStream is opened here, before any request is built. A missing file
			// therefore fails at this point and is never sent.
			multipartFormDataOutput.addFormData("patchFile",
					new FileInputStream(patchFile),
					MediaType.MULTIPART_FORM_DATA_TYPE,
					patchFile.getName());

			return RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/getPatchMetaData")
					.multipartFormDataOutput(multipartFormDataOutput).responseClass(Patch.class).withUserJWT(jwtAuthData).build()
					.execute(AcquisitionServerException.class);
		} catch (FileNotFoundException e) {
			// Only a failure to open the file is wrapped here, with its absolute path. Errors from
			// the remote call itself come out of execute.
			throw new AcquisitionServerException("Failed to find file: " + patchFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Retrieves the patch meta data from the patch binaries file and verifies that all needed details are correspond
	 * to the given patch id exist.
	 * 
	 * @param patchFile
	 *            The patch binaries file to get meta data from.
	 * @param patchId
	 *            The patch id to check if the given patch binaries may be used for replacement of the corresponding
	 *            existing patch.
	 * 
	 * @return the patch instance created with patch meta data from the binaries patch file.
	 * @throws AcquisitionServerException
	 */
	public Patch getReplacePatchMetaData(File patchFile, long patchId) throws AcquisitionServerException {
		try {
			MultipartFormDataOutput multipartFormDataOutput = new MultipartFormDataOutput();

			multipartFormDataOutput.addFormData("patchFile",
					new FileInputStream(patchFile),
					MediaType.MULTIPART_FORM_DATA_TYPE,
					patchFile.getName());

			// patchId travels as a second, text/plain part in the same multipart request.
			// GenericType<Long> tells the writer the declared type of the boxed value.
			multipartFormDataOutput.addFormData("patchId",
					patchId,
					new GenericType<Long>() {
					},
					MediaType.TEXT_PLAIN_TYPE);

			// Same request as getPatchMetaData, except the server also receives patchId to check
			// the file against that existing patch.
			return RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/getReplacePatchMetaData")
					.multipartFormDataOutput(multipartFormDataOutput).responseClass(Patch.class).withUserJWT(jwtAuthData).build()
					.execute(AcquisitionServerException.class);
		} catch (FileNotFoundException e) {
			throw new AcquisitionServerException("Failed to find file: " + patchFile.getAbsolutePath(), e);
		}

	}

	/**
	 * Uploads the received patch file and stores in the database all current properties of the received patch file,
	 * including current state, status and backup folder
	 * 
	 * @param patchFile
	 *            The patch zip file to upload (must contain only ansible directory structure and patch.properties file.
	 * 
	 * @return A patch object that contains all information about the uploaded patch file.
	 * @throws AcquisitionServerException
	 */
	public Patch uploadPatch(File patchFile) throws AcquisitionServerException {
		try {
			MultipartFormDataOutput multipartFormDataOutput = new MultipartFormDataOutput();

			multipartFormDataOutput.addFormData("patchFile",
					new FileInputStream(patchFile),
					MediaType.MULTIPART_FORM_DATA_TYPE,
					patchFile.getName());

			// The file is sent as the single multipart part "patchFile", named with the file's own
			// name.
			return RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/uploadPatch")
					.multipartFormDataOutput(multipartFormDataOutput).responseClass(Patch.class).withUserJWT(jwtAuthData).build()
					.execute(AcquisitionServerException.class);
		} catch (FileNotFoundException e) {
			throw new AcquisitionServerException("Failed to find file: " + patchFile.getAbsolutePath(), e);
		}

	}

	/**
	 * This method sets the given patch State, Status, Start and End dates parameters.
	 * 
	 * @param patchId
	 *            The unique id that identifies the patch in the database.
	 * @throws AcquisitionServerException
	 *             This exception thrown when the error occurs, error description will return to client.
	 */
	public void approvePatch(long patchId) throws AcquisitionServerException {
		Map<String, String> params = new HashMap<String, String>() {
			{
				put("patchId", String.valueOf(patchId));
			}
		};

		// No response type is set, so the call only succeeds or throws.
		RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/approvePatch").params(params).withUserJWT(jwtAuthData)
				.build().execute(AcquisitionServerException.class);
	}

	/**
	 * This method sets the given patch State, Status, Start and End dates parameters.
	 *
	 * @param patchId
	 *            The unique id that identifies the patch in the database.
	 * @throws AcquisitionServerException
	 *             This exception thrown when the error occurs, error description will return to client.
	 */
	public void rollbackPatch(long patchId) throws AcquisitionServerException {
		Map<String, String> params = new HashMap<String, String>() {
			{
				put("patchId", String.valueOf(patchId));
			}
		};

		RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/rollbackPatch").params(params).withUserJWT(jwtAuthData)
				.build().execute(AcquisitionServerException.class);
	}

	/**
	 * Replaces a patch with a new version.
	 * 
	 * @param patchId
	 *            The id of the patch to replace
	 * @param patchFile
	 *            The patch zip file to upload (must contain only ansible directory structure and patch.properties file.
	 * @throws AcquisitionServerException
	 */
	public void replacePatch(long patchId, File patchFile) throws AcquisitionServerException {
		try {
			MultipartFormDataOutput multipartFormDataOutput = new MultipartFormDataOutput();

			multipartFormDataOutput.addFormData("patchFile",
					new FileInputStream(patchFile),
					MediaType.MULTIPART_FORM_DATA_TYPE,
					patchFile.getName());

			multipartFormDataOutput.addFormData("patchId",
					patchId,
					new GenericType<Long>() {
					},
					MediaType.TEXT_PLAIN_TYPE);

			// No response type is set, so whatever the endpoint returns is not read. Failure is
			// reported only through the exception.
			RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/replacePatch")
					.multipartFormDataOutput(multipartFormDataOutput).withUserJWT(jwtAuthData).build().execute(AcquisitionServerException.class);
		} catch (FileNotFoundException e) {
			throw new AcquisitionServerException("Failed to find file: " + patchFile.getAbsolutePath(), e);
		}

	}

	/**
	 * This method updates the comments for the given patch identified by the patch Id parameter.
	 * 
	 * @param patchId
	 *            The unique id that identifies the patch in the database.
	 * @param comments
	 *            The comments made by the user that uploaded this patch.
	 * @throws AcquisitionServerException
	 */
	public void updatePatchComments(long patchId, String comments) throws AcquisitionServerException {
		Map<String, String> params = new HashMap<String, String>() {
			{
				put("patchId", String.valueOf(patchId));
				// comments is passed into the parameter map as given, without trimming or other
				// changes.
				put("comments", comments);
			}
		};

		RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/updatePatchComments").params(params).withUserJWT(jwtAuthData)
				.build().execute(AcquisitionServerException.class);
	}

	/**
	 * Returns the patch that contains the data source code version as the patch version.
	 * 
	 * @param dataSourceId
	 *            The ID of the data source to test.
	 * @return The matching Patch object, null if not found (should never happen!)
	 * @throws AcquisitionServerException
	 */
	public Patch getPatchByDataSource(long dataSourceId) throws AcquisitionServerException {
		Map<String, String> params = new HashMap<String, String>() {
			{
				put("dataSourceId", String.valueOf(dataSourceId));
			}
		};

		return RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/getPatchByDataSource").params(params)
				.responseClass(Patch.class).withUserJWT(jwtAuthData).build().execute(AcquisitionServerException.class);
	}

	/**
	 * Returns the data source status conclusions for the given patch, keyed by a Long id. The
	 * TypeReference carries the Long key type, so the JSON object's string keys are read back as
	 * Long values rather than left as strings.
	 */
	public Map<Long, DataSourceStatusConclusion> getDataSourceStatusConclusion(long patchId) throws AcquisitionServerException {
		Map<String, String> params = new HashMap<String, String>() {
			{
				put("patchId", String.valueOf(patchId));
			}
		};

		return RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/getDataSourceStatusConclusion").params(params)
				.responseType(new TypeReference<Map<Long, DataSourceStatusConclusion>>() {
				}).withUserJWT(jwtAuthData).build().execute(AcquisitionServerException.class);
	}

	/**
	 * Checks if the two strings are representing a version:
	 *
	 * The given strings represent a version in the format of non-negative integers separated by period characters (.).
	 * The server version must be greater than the patch version.
	 *
	 * Examples of valid versions are 1.0 1.0.1 01.2.3.4 0.0.1.0.1 Examples of invalid versions are 1-0.1 x.y.zzz
	 *
	 * The input for this REST service is passed as query parameters.
	 *
	 * @param serverVersion
	 *            The server version to compare with the patch version (must be greater).
	 * @param patchVersion
	 *            The patch version to compare with the server version (must be lesser).
	 *
	 * @throws AcquisitionServerException
	 */
	public void checkPatchVersion(String serverVersion, String patchVersion) throws AcquisitionServerException {
		Map<String, String> params = new HashMap<String, String>() {
			{
				put("serverVersion", serverVersion);
				put("patchVersion", patchVersion);
			}
		};

		// Both versions are sent unchanged as query parameters, and the comparison is done by the
		// endpoint. Nothing is returned; a failed check arrives as AcquisitionServerException.
		RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/checkPatchVersion").params(params).withUserJWT(jwtAuthData)
				.build().execute(AcquisitionServerException.class);
	}

	/**
	 * Create patch including the data source types that their IDs were received.
	 * 
	 * @param dsTypeIds
	 *            The IDs of the data sources that should be part of the new patch.
	 * @return The new patch instance.
	 * @throws AcquisitionServerException
	 */
	public Patch createPatchForTest(Set<Long> dsTypeIds) throws AcquisitionServerException {

		// The set of ids is sent as the request body. collectionType(Set.class, Long.class)
		// supplies the element type that the generic argument loses at run time.
		return RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/createPatchForTest")
				.requestObject(dsTypeIds, collectionType(Set.class, Long.class)).responseClass(Patch.class).withUserJWT(jwtAuthData).build()
				.execute(AcquisitionServerException.class);
	}

	/**
	 * Same as {@link #replacePatch(long, File)} for testing purposes.
	 * 
	 * @param patchId
	 *            The id of the patch to be replaced.
	 * @throws AcquisitionServerException
	 */
	public Patch replacePatchForTest(long patchId) throws AcquisitionServerException {
		Map<String, String> params = new HashMap<String, String>() {
			{
				put("patchId", String.valueOf(patchId));
			}
		};

		// This variant sends only the patch id and no file, and reads back the resulting Patch.
		return RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/replacePatchForTest").params(params)
				.responseClass(Patch.class).withUserJWT(jwtAuthData).build().execute(AcquisitionServerException.class);
	}

	/**
	 * Unlike the other calls, this one declares no AcquisitionServerException and passes no
	 * exception class to execute. Callers therefore get no checked exception here.
	 */
	public void setServerVersion(String serverVersion) {
		Map<String, String> params = new HashMap<String, String>() {
			{
				put("serverVersion", serverVersion);
			}
		};

		RmiHttpClient.builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId()).path(EJB_URL_PREFIX + "/setServerVersion").params(params).withUserJWT(jwtAuthData)
				.build().execute();
	}

}
