/*
 * Builds two semicolon-separated CSV reports from a Bonita BPM engine. The overview report has one
 * row per deployed process, with finished, running and total instance counts and the shortest,
 * average and longest duration. The detail report has one row per archived instance, with start,
 * end, duration and the values of simple-typed process variables. main reads settings from a
 * classpath properties file, logs in, picks output names not yet taken and hands the API and both
 * paths to writeReport. writeReport gathers variable names first, so the detail header and the
 * value columns share one column order.
 */
package dormemex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.bonitasoft.engine.api.LoginAPI;
import org.bonitasoft.engine.api.ProcessAPI;
import org.bonitasoft.engine.api.TenantAPIAccessor;
import org.bonitasoft.engine.bpm.data.ArchivedDataInstance;
import org.bonitasoft.engine.bpm.process.ArchivedProcessInstance;
import org.bonitasoft.engine.bpm.process.ProcessDeploymentInfo;
import org.bonitasoft.engine.bpm.process.ProcessDeploymentInfoCriterion;
import org.bonitasoft.engine.bpm.process.ProcessInstance;
import org.bonitasoft.engine.bpm.process.ProcessInstanceCriterion;
import org.bonitasoft.engine.exception.BonitaException;
import org.bonitasoft.engine.session.APISession;

public class ProcessReport{
	
	/**
	 * Used both for the bulk lists in writeReport and for the per-instance variable lookups in the
	 * two retrieve methods.
	 */
	private ProcessAPI processAPI;
	private String filenameOverview;
	private String filenameDetail;
	
	public static void main(String[] args) throws BonitaException{
		try {
			//Retrieve needed config data from properties file
			Properties properties = new Properties();
			InputStream stream = ProcessReport.class.getClassLoader().getResourceAsStream("processreport.properties");
			properties.load(stream);
			stream.close();
			
			String bonita_path = properties.getProperty("bonitapath");
			// Set before the first TenantAPIAccessor call so the client setup can find its home
			// directory.
			System.setProperty("bonita.home", bonita_path);
			System.out.println(bonita_path);
			
			LoginAPI loginAPI = TenantAPIAccessor.getLoginAPI();
			APISession session = loginAPI.login(properties.getProperty("username"), properties.getProperty("password"));
			
			System.out.println("Connected to process engine.");
			
			ProcessAPI processAPI = TenantAPIAccessor.getProcessAPI(session);
			
			String path = properties.getProperty("outputpath");
			String filenameProcessesReport = path + File.separator + "ProzesseReport";
			String filenameInstancesReport = path + File.separator + "ProzessinstanzenReport";
			
			
			File processReportFile = new File(filenameProcessesReport + ".csv");
			File instancesReportFile = new File(filenameInstancesReport + ".csv");
			
			//Check if Report with that name already exists, if true rename until it's unique
			int counter = 0;
			String counterString = "";
			// Both files are tested together so the pair always share one suffix: if
			// ProzesseReport.csv exists, ProzesseReport1.csv and ProzessinstanzenReport1.csv are
			// tried, then 2, and so on.
			while((processReportFile.exists())||(instancesReportFile.exists()))
			{
				counter++;
				processReportFile = new File(filenameProcessesReport + counter + ".csv");
				instancesReportFile = new File(filenameInstancesReport + counter + ".csv");
				counterString = Integer.toString(counter);
			}
			
			// counterString stays empty when nothing clashed, so the names then carry no number;
			// otherwise it matches the suffix of the File objects found free above.
			new ProcessReport(processAPI, filenameProcessesReport +
					counterString + ".csv", filenameInstancesReport + counterString + ".csv").writeReport();
			
		} catch (IOException e){
			e.printStackTrace();
		}
	}
	
	public ProcessReport(ProcessAPI processAPI, String filenameOverview, String filenameDetail){
		this.processAPI = processAPI;
		this.filenameOverview = filenameOverview;
		this.filenameDetail = filenameDetail;		
	}
	
	public void writeReport(){
		//Retrieve all needed Process- and Instance-objects from Bonita BPM
		List<ProcessDeploymentInfo> processDeploymentInfos = processAPI.getProcessDeploymentInfos(0, 1000, ProcessDeploymentInfoCriterion.NAME_ASC);
		List<ProcessInstance> processInstances = processAPI.getProcessInstances(0, 10000, ProcessInstanceCriterion.NAME_ASC);
		List<ArchivedProcessInstance> archivedProcessInstances = processAPI.getArchivedProcessInstances(0, 10000, ProcessInstanceCriterion.NAME_ASC);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		
		//Initialise FileWriters
		try (PrintWriter writerOverview = new PrintWriter(new FileWriter(filenameOverview));
				PrintWriter writerDetail = new PrintWriter(new FileWriter(filenameDetail))) {
			
			System.out.println("Writing Reports");	
			//Initial retrieval of data names
			List<String> dataNames = new ArrayList<String>();
			// Fills dataNames as a side effect and returns the header suffix built from it;
			// retrieveDataValues later relies on that same list order.
			String dataNamesString = retrieveDataNames(archivedProcessInstances,dataNames);
			
			//Write headlines
			writeHeadlines(writerOverview, writerDetail, dataNamesString);	
			
			for(ProcessDeploymentInfo processinfo : processDeploymentInfos){
				long currentProcessId = processinfo.getProcessId();
				int numberOfRunningInstances = countRunningInstances(processInstances, currentProcessId);
				
				//Declaration of variables needed to calculate durations
				long shortestDuration = 0;		long longestDuration = 0;	long mediumDuration = 0;
				long durationSum = 0;
				int numberOfArchivedProcessInstancesOfThisProcess = 0;
				
				for(ArchivedProcessInstance archivedInstance : archivedProcessInstances){
					if(archivedInstance.getProcessDefinitionId() == currentProcessId){
						//Processing of start- and enddate
						Date startdate = archivedInstance.getStartDate();
						Date enddate = archivedInstance.getEndDate();		
						long starttimeInMilliseconds = startdate.getTime();
						long endtimeInMilliseconds = enddate.getTime();
						// Integer division drops milliseconds, e.g. 90500 ms becomes 90 s.
						long durationInSeconds = (endtimeInMilliseconds - starttimeInMilliseconds)/1000;			
						if(durationInSeconds < shortestDuration || numberOfArchivedProcessInstancesOfThisProcess == 0){shortestDuration = durationInSeconds;}
						if(durationInSeconds > longestDuration){longestDuration = durationInSeconds;}
						durationSum = durationSum + durationInSeconds;
						
						//Retrieve Data values for later use & make formatted Strings of values/Durations
						String dataValuesString = retrieveDataValues(archivedInstance, dataNames);						
						String startdateString = dateFormat.format(archivedInstance.getStartDate());
						String enddateString = dateFormat.format(archivedInstance.getEndDate());
						String durationString = formatduration(durationInSeconds);
						String durationInDaysString = durationInDays(durationInSeconds);
						
						//Write row in detail table
						writerDetail.println(removeUnwantedCharacters(archivedInstance.getName()) + ";" +
							archivedInstance.getRootProcessInstanceId() + "; "  + startdateString + ";"	+ enddateString + ";"
							+ durationString + ";"	+ durationInDaysString + ";" + dataValuesString);
						// Incremented only after the row is written, so the zero test in the
						// minimum check is true for exactly the first match.
						numberOfArchivedProcessInstancesOfThisProcess++;	
					}
				}

				long totalNumberOfProcessInstancesOfThisProcess = numberOfRunningInstances + numberOfArchivedProcessInstancesOfThisProcess; 
				//Only calculate medium duration if there exists at least one value!
				if(numberOfArchivedProcessInstancesOfThisProcess > 0){
					// Integer division truncates, e.g. 10 s and 11 s average to 10 s. With no
					// finished instances all three durations stay 0 and print as 00d 00:00:00 and
					// 0,0000.
					mediumDuration = durationSum/numberOfArchivedProcessInstancesOfThisProcess;				
				}
				
				//Format duration to Strings for writing to output files
				String shortestDurationString = formatduration(shortestDuration);
				String mediumDurationString = formatduration(mediumDuration);
				String longestDurationString = formatduration(longestDuration);
				
				String shortestDurationInDays = durationInDays(shortestDuration);
				String mediumDurationInDays = durationInDays(mediumDuration);
				String longestDurationInDays = durationInDays(longestDuration);
				
				
				//Write row in overview table
				writerOverview.println(removeUnwantedCharacters(processinfo.getName()) + ";" + 
					numberOfArchivedProcessInstancesOfThisProcess + ";"	+ numberOfRunningInstances
					+ "; " + totalNumberOfProcessInstancesOfThisProcess	+ ";" +	removeUnwantedCharacters(shortestDurationString) + ";"
					+ removeUnwantedCharacters(mediumDurationString) + ";" + removeUnwantedCharacters(longestDurationString)
					+ ";" + removeUnwantedCharacters(shortestDurationInDays) + ";" + removeUnwantedCharacters(mediumDurationInDays)
					+ ";" + removeUnwantedCharacters(longestDurationInDays));
			}
			writerDetail.close();
			writerOverview.close();
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		System.out.println("Finished writing Reports");
	}

	/**
	 * Returns one field per entry of dataNames, in that order, each followed by a semicolon.
	 * Example: names [a, b] with only b=5 found gives ";5;", which aligns under the "; a; b"
	 * header. Names not in the list are ignored; missing or null values leave an empty field.
	 */
	private String retrieveDataValues(ArchivedProcessInstance archivedInstance, List<String> dataNames){
		String valuesString = "";
		try{
			List<ArchivedDataInstance> datainstances = processAPI.getArchivedProcessDataInstances(archivedInstance.getRootProcessInstanceId(), 0, 1000);				
			// Slots match dataNames positions; index advances in step with the iterator so each
			// value lands under its header column.
			String[] values = new String[dataNames.size()];
			for (ArchivedDataInstance datainstance : datainstances){								
				String datainstancename = datainstance.getName();
				int index = 0;
				for(Iterator<String> varIt = dataNames.iterator(); varIt.hasNext();)
				{
					String currentvarname = varIt.next();
					// If a name occurs more than once among the data instances, the last non-null
					// value wins.
					if(currentvarname.equals(datainstancename)&&(datainstance.getValue() != null)){			
						values[index] = datainstance.getValue().toString();
					}
					index++;
				}	 	 	 		
			}
			
			for(String currentvalue : values){
				if(currentvalue != null){
					valuesString = valuesString + removeUnwantedCharacters(currentvalue);
				}
				valuesString = valuesString + ";";
			}
		}catch(Exception e){
			System.out.println("Couldn't retrieve data values - user defined class used as type");
		}
		return valuesString;
	}
	
	/**
	 * Collects the union of variable names across all archived instances in first-seen order,
	 * keeping only those whose class name contains one of six simple type words. Returns each name
	 * prefixed by "; ", e.g. [a, b] gives "; a; b". A failure on one instance skips the rest of
	 * its variables but continues with the next instance.
	 */
	private String retrieveDataNames(List<ArchivedProcessInstance> archivedProcessInstances, List<String> dataNames){
		String dataNamesString = "";
		for(ArchivedProcessInstance archivedInstance : archivedProcessInstances){
			try{
				List<ArchivedDataInstance> datainstances = processAPI.getArchivedProcessDataInstances(archivedInstance.getRootProcessInstanceId(), 0, 1000);		
				for (ArchivedDataInstance datainstance : datainstances){	
					String varname = datainstance.getName();
					String vartype = datainstance.getClassName();
					// Substring matching, so java.lang.String and java.lang.Integer qualify; the
					// non-short-circuit | evaluates every test but yields the same result as ||.
					if(vartype.contains("Integer")|vartype.contains("String")|vartype.contains("Long")|
							vartype.contains("Boolean")|vartype.contains("Double")|vartype.contains("Float")){
						boolean included = false;
						// Linear duplicate check keeps each name once, so the column count equals
						// the number of distinct names.
						for(String dataName : dataNames){
							if(dataName.equals(varname)){
								included = true;
							}	
						}
						if(included == false){dataNames.add(varname);}
					}
				}									
			}catch(Exception e){
				System.out.println("Couldn't retrieve data names - user defined class used as type");
			}
		}
		for(String entry : dataNames){
			dataNamesString = dataNamesString + "; " + entry;
		}
		return dataNamesString;
	}
	
	private int countRunningInstances(List<ProcessInstance> processInstances, long currentProcessId){		
		int runningInstances = 0;
		for(ProcessInstance processinstance : processInstances){
			if(processinstance.getProcessDefinitionId() == currentProcessId){
				runningInstances++;
			}
		}
		return runningInstances;	
	}
	
	private void writeHeadlines(PrintWriter writerOverview, PrintWriter writerDetail, String dataNamesString){
		// Group row over the overview: exact durations occupy columns five to seven, day fractions
		// columns eight to ten.
		writerOverview.println(";;;;Beendete Prozessinstanzen - Genaue Dauern;;;Beendete Prozessinstanzen - Dauern in Tagen;");
		writerOverview.println("Prozess;Beendete Prozessinstanzen;Laufende Prozessinstanzen;Prozessinstanzen gesamt;K\u00fcrzeste Dauer;Durchschnittliche Dauer;L\u00e4ngste Dauer;K\u00fcrzeste Dauer; Durchschnittliche Dauer; L\u00e4ngste Dauer");
		writerDetail.println("Prozess;Prozessinstanznr;Start;Ende;Dauer;Dauer in Tagen" + dataNamesString);
	}
	
	private String removeUnwantedCharacters(String s){
		// Regex replaces each semicolon and newline with a space, so a name or value cannot add a
		// field or break a row, e.g. "a;b" becomes "a b".
		s = s.replaceAll(";|\n", " ");
		return s;
	}
	
	/**
	 * Splits seconds into days, hours, minutes and seconds: 90061 s gives 1 day, 3661 s remaining,
	 * then 1 h, 1 min, 1 s, printed as 01d 01:01:01.
	 */
	private String formatduration(long durationInSeconds){
		long days = durationInSeconds/86400;
		long restduration = durationInSeconds-days*86400;
		long hours = restduration/3600;
		restduration = restduration-hours*3600;
		long minutes = restduration/60;
		long seconds = restduration-minutes*60;
		return doubledigit(days) + "d " + doubledigit(hours) + ":" + doubledigit(minutes) + ":" + doubledigit(seconds);
	}
	
	/**
	 * Day count with four decimals and a comma separator: 129600 s is 1 day plus 0.5, printed as
	 * 1,5000. At 86399 s the fraction rounds to 10000, so the carry below turns it into 1,0000.
	 */
	private String durationInDays(long durationInSeconds){
		long days = durationInSeconds/86400;
		double restduration = durationInSeconds/86400.0-days;
		long decimal = Math.round(restduration*10000);
		//Rounding up to a full day carries over into the day count
		if(decimal >= 10000){
			days++;
			decimal = 0;
		}
		String decimalString = Long.toString(decimal);
		// Left-pads the fraction, e.g. 50 becomes 0050, so it reads as 0.0050 days.
		while(decimalString.length() < 4){
			decimalString = "0" + decimalString;
		}
		return days + "," + decimalString;
	}
	
	/**
	 * Pads values below 10 with one zero, e.g. 7 becomes 07; values of 100 or more keep their full
	 * width.
	 */
	private String doubledigit(long aNumber){
		String numberString = aNumber + "";
		if(aNumber < 10){
			numberString = "0" + numberString;
		}
		return numberString;
	}
}
