// Stand-in for the Bonita BPM engine, which these machines lack. In LOCAL mode the client library
// calls getServerAPI() and hands every API call to invokeMethod; the answers come from the plain
// data file engine-data.txt in the bonita home, read anew with each getServerAPI().
package org.bonitasoft.engine.api.impl;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bonitasoft.engine.api.internal.ServerAPI;
import org.bonitasoft.engine.api.internal.ServerWrappedException;
import org.bonitasoft.engine.bpm.NamedElement;
import org.bonitasoft.engine.bpm.data.ArchivedDataInstance;
import org.bonitasoft.engine.bpm.data.impl.ArchivedDataInstanceImpl;
import org.bonitasoft.engine.bpm.process.impl.internal.ArchivedProcessInstanceImpl;
import org.bonitasoft.engine.bpm.process.impl.internal.ProcessDeploymentInfoImpl;
import org.bonitasoft.engine.bpm.process.impl.internal.ProcessInstanceImpl;
import org.bonitasoft.engine.platform.LoginException;
import org.bonitasoft.engine.session.impl.APISessionImpl;

public class ServerAPIFactory implements ServerAPI{

	private List<NamedElement> processes = new ArrayList<NamedElement>();
	private List<NamedElement> runningInstances = new ArrayList<NamedElement>();
	private List<NamedElement> archivedInstances = new ArrayList<NamedElement>();
	private List<String[]> dataRecords = new ArrayList<String[]>();
	private Map<String, String> passwords = new HashMap<String, String>();

	public static ServerAPI getServerAPI() throws Exception{
		File dataFile = new File(System.getProperty("bonita.home"), "engine-data.txt");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ServerAPIFactory server = new ServerAPIFactory();
		Map<Long, String> processNames = new HashMap<Long, String>();
		List<String[]> records = new ArrayList<String[]>();
		for(String line : Files.readAllLines(dataFile.toPath())){
			if(!line.startsWith("#") && !line.trim().isEmpty()){
				String[] record = line.split(";", 5);
				if(record[0].equals("user")){
					server.passwords.put(record[1], record[2]);
				}else{
					records.add(record);
				}
				if(record[0].equals("process")){
					processNames.put(Long.valueOf(record[1]), record[2]);
				}
			}
		}
		for(String[] record : records){
			long id = Long.parseLong(record[1]);
			if(record[0].equals("process")){
				server.processes.add(new ProcessDeploymentInfoImpl(id, id, record[2], null, null, null, 0, null, null, null, null, null, null));
			}else if(record[0].equals("running")){
				ProcessInstanceImpl instance = new ProcessInstanceImpl(processNames.get(Long.valueOf(record[2])));
				instance.setId(id);
				instance.setRootProcessInstanceId(id);
				instance.setProcessDefinitionId(Long.parseLong(record[2]));
				server.runningInstances.add(instance);
			}else if(record[0].equals("archived")){
				ArchivedProcessInstanceImpl instance = new ArchivedProcessInstanceImpl(processNames.get(Long.valueOf(record[2])));
				instance.setSourceObjectId(id);
				instance.setRootProcessInstanceId(id);
				instance.setProcessDefinitionId(Long.parseLong(record[2]));
				instance.setStartDate(dateFormat.parse(record[3]));
				instance.setEndDate(dateFormat.parse(record[4]));
				server.archivedInstances.add(instance);
			}else if(record[0].equals("data")){
				server.dataRecords.add(record);
			}
		}
		for(List<NamedElement> elements : List.of(server.processes, server.runningInstances, server.archivedInstances)){
			// All lists come sorted by name, and the sort criterion that Bonita's paging calls
			// take is ignored here.
			elements.sort(Comparator.comparing(NamedElement::getName));
		}
		return server;
	}

	public Object invokeMethod(Map<String, Serializable> options, String apiInterfaceName, String methodName,
			List<String> classNameParameters, Object[] parametersValues) throws ServerWrappedException{
		try{
			if(methodName.equals("login")){
				if(!parametersValues[1].equals(passwords.get(parametersValues[0]))){
					throw new LoginException("Wrong user name or password");
				}
				return new APISessionImpl(1, new Date(), 3600000, (String) parametersValues[0], 1, "default", 1);
			}else if(methodName.equals("getProcessDeploymentInfos")){
				return page(processes, (Integer) parametersValues[0], (Integer) parametersValues[1]);
			}else if(methodName.equals("getProcessInstances")){
				return page(runningInstances, (Integer) parametersValues[0], (Integer) parametersValues[1]);
			}else if(methodName.equals("getArchivedProcessInstances")){
				return page(archivedInstances, (Integer) parametersValues[0], (Integer) parametersValues[1]);
			}else if(methodName.equals("getArchivedProcessDataInstances")){
				return archivedDataInstances((Long) parametersValues[0], (Integer) parametersValues[1], (Integer) parametersValues[2]);
			}
			// Only these five methods are answered, and any other call fails with
			// UnsupportedOperationException, unlike the Bonita engine, which serves its whole API.
			throw new UnsupportedOperationException(apiInterfaceName + "." + methodName + " is not in the stand-in engine");
		}catch(Exception e){
			throw new ServerWrappedException(e);
		}
	}

	private <T> List<T> page(List<T> elements, int startIndex, int maxResults){
		int fromIndex = Math.min(startIndex, elements.size());
		return new ArrayList<T>(elements.subList(fromIndex, Math.min(fromIndex + maxResults, elements.size())));
	}

	private List<ArchivedDataInstance> archivedDataInstances(long processInstanceId, int startIndex, int maxResults) throws Exception{
		List<ArchivedDataInstance> datainstances = new ArrayList<ArchivedDataInstance>();
		for(String[] record : dataRecords){
			if(Long.parseLong(record[1]) == processInstanceId){
				ArchivedDataInstanceImpl datainstance = new ArchivedDataInstanceImpl();
				datainstance.setName(record[2]);
				datainstance.setClassName(record[3]);
				Serializable value = null;
				if(!record[4].isEmpty()){
					// Each value is built by passing the text to the class's String constructor. A
					// class that cannot be loaded makes the whole data request for that instance
					// fail.
					value = (Serializable) Class.forName(record[3]).getConstructor(String.class).newInstance(record[4]);
				}
				datainstance.setValue(value);
				datainstances.add(datainstance);
			}
		}
		return page(datainstances, startIndex, maxResults);
	}
}
