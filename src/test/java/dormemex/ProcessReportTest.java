/*
 * Runs ProcessReport.main from start to finish and compares the two CSV files it writes: the
 * overview with one row per process, and the detail report with one row per finished instance.
 * Each test calls start with data-file records, which are written with a login record into the
 * bonita home, and then reads the reports from the output folder. The @Before method must run
 * first. It empties the output folder and sets the client API type to LOCAL, which makes the
 * client route its calls into the in-process ServerAPIFactory.
 */
package dormemex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ProcessReportTest{

	/**
	 * The bonita.home system property must name this folder, because the engine side reads
	 * engine-data.txt from there.
	 */
	private static final File BONITA_HOME = new File("target/test-bonita-home");
	private static final File OUTPUT = new File("target/test-reports");
	private static final String OVERVIEW_HEADLINE_1 = ";;;;Beendete Prozessinstanzen - Genaue Dauern;;;Beendete Prozessinstanzen - Dauern in Tagen;";
	private static final String OVERVIEW_HEADLINE_2 = "Prozess;Beendete Prozessinstanzen;Laufende Prozessinstanzen;Prozessinstanzen gesamt;K\u00fcrzeste Dauer;Durchschnittliche Dauer;L\u00e4ngste Dauer;K\u00fcrzeste Dauer; Durchschnittliche Dauer; L\u00e4ngste Dauer";
	private static final String DETAIL_HEADLINE = "Prozess;Prozessinstanznr;Start;Ende;Dauer;Dauer in Tagen";
	/**
	 * Archived records hold the instance id, the process id, the start and the end.
	 */
	private static final String FINISHED_11 = "archived;11;1;2026-03-02 08:00:00;2026-03-03 09:01:01";
	private static final String FINISHED_12 = "archived;12;1;2026-03-04 08:00:00;2026-03-04 09:00:00";
	/**
	 * 1d 01:01:01 is 90061 s, and 90061 / 86400 gives 1,0424 days. The one hour of instance 12
	 * gives 3600 / 86400 = 0,0417.
	 */
	private static final String DETAIL_11 = "Leave;11; 02.03.2026 08:00:00;03.03.2026 09:01:01;01d 01:01:01;1,0424;";
	private static final String DETAIL_12 = "Leave;12; 04.03.2026 08:00:00;04.03.2026 09:00:00;00d 01:00:00;0,0417;";

	@Before
	public void emptyOutputAndConfigureEngine() throws Exception{
		OUTPUT.mkdirs();
		// Old reports are deleted so that files from an earlier run do not push the new reports
		// onto numbered names.
		for(File file : OUTPUT.listFiles()){
			file.delete();
		}
		new File(BONITA_HOME, "client/conf").mkdirs();
		Files.write(new File(BONITA_HOME, "client/conf/bonita-client.properties").toPath(), Arrays.asList("org.bonitasoft.engine.api-type = LOCAL"));
	}

	private void start(String... records) throws Exception{
		List<String> lines = new ArrayList<String>(Arrays.asList(records));
		// The report has to log in as reporter with password secret, and the engine rejects any
		// other pair.
		lines.add("user;reporter;secret");
		Files.write(new File(BONITA_HOME, "engine-data.txt").toPath(), lines);
		ProcessReport.main(new String[0]);
	}

	private List<String> read(String filename) throws Exception{
		return Files.readAllLines(new File(OUTPUT, filename).toPath());
	}

	@Test
	public void startWritesBothReportsWithHeadlines() throws Exception{
		start("process;1;Leave");
		// A process with no instances still gets a row, with zero counts and zero durations in
		// both formats.
		assertEquals(Arrays.asList(OVERVIEW_HEADLINE_1, OVERVIEW_HEADLINE_2, "Leave;0;0; 0;00d 00:00:00;00d 00:00:00;00d 00:00:00;0,0000;0,0000;0,0000"), read("ProzesseReport.csv"));
		assertEquals(Arrays.asList(DETAIL_HEADLINE), read("ProzessinstanzenReport.csv"));
	}

	@Test
	public void overviewCountsInstancesAndDurations() throws Exception{
		start("process;1;Leave", "process;2;Travel", FINISHED_11, FINISHED_12,
				"running;13;1", "running;21;2");
		// Index 2 skips the two headline rows, and processes come sorted by name, so Leave comes
		// before Travel. The average is (90061 + 3600) / 2 = 46830.5 s, shown as 13:00:30 and
		// 0,5420 days. The running instance 13 counts only in the running and total columns.
		assertEquals("Leave;2;1; 3;00d 01:00:00;00d 13:00:30;01d 01:01:01;0,0417;0,5420;1,0424", read("ProzesseReport.csv").get(2));
		assertEquals("Travel;0;1; 1;00d 00:00:00;00d 00:00:00;00d 00:00:00;0,0000;0,0000;0,0000", read("ProzesseReport.csv").get(3));
	}

	@Test
	public void durationInDaysRoundsUpToAWholeDay() throws Exception{
		start("process;1;Leave", "archived;11;1;2026-03-02 08:00:00;2026-03-03 07:59:59");
		// 86399 / 86400 = 0.99998..., which rounding to four places carries to 1,0000.
		assertEquals("Leave;1;0; 1;00d 23:59:59;00d 23:59:59;00d 23:59:59;1,0000;1,0000;1,0000", read("ProzesseReport.csv").get(2));
	}

	@Test
	public void detailWritesEachValueUnderItsOwnHeader() throws Exception{
		start("process;1;Leave", FINISHED_11, FINISHED_12,
				"data;11;days;java.lang.Integer;5", "data;11;applicant;java.lang.String;Anna",
				"data;12;approved;java.lang.Boolean;true", "data;12;applicant;java.lang.String;Jan");
		// Data columns follow the order in which names first appear. A value that an instance
		// lacks leaves an empty cell, and each row ends with a semicolon.
		assertEquals(Arrays.asList(DETAIL_HEADLINE + "; days; applicant; approved",
				DETAIL_11 + "5;Anna;;",
				DETAIL_12 + ";Jan;true;"), read("ProzessinstanzenReport.csv"));
	}

	@Test
	public void detailEmptiesNullValuesReplacesSemicolonsAndSkipsUnloadableTypes() throws Exception{
		start("process;1;Leave", FINISHED_11, FINISHED_12,
				"data;11;note;java.lang.String;", "data;11;comment;java.lang.String;half;day",
				"data;12;comment;java.lang.String;late", "data;12;invoice;com.example.Invoice;R-1");
		// The empty note becomes a null value, but it still gets a column. The semicolon inside
		// half;day becomes a space. Loading com.example.Invoice fails for instance 12's whole data
		// request, so its late comment is lost too, and its row ends after the days column.
		assertEquals(Arrays.asList(DETAIL_HEADLINE + "; note; comment",
				DETAIL_11 + ";half day;",
				DETAIL_12), read("ProzessinstanzenReport.csv"));
	}

	@Test
	public void existingReportsGetNumberedNamesAndStayUnchanged() throws Exception{
		Files.write(new File(OUTPUT, "ProzesseReport.csv").toPath(), Arrays.asList("old overview"));
		Files.write(new File(OUTPUT, "ProzessinstanzenReport.csv").toPath(), Arrays.asList("old detail"));
		start("process;1;Leave");
		assertEquals(Arrays.asList("old overview"), read("ProzesseReport.csv"));
		assertEquals(Arrays.asList("old detail"), read("ProzessinstanzenReport.csv"));
		// The existing files are left as they are, and the new reports go to names with a 1 before
		// .csv.
		assertEquals(OVERVIEW_HEADLINE_1, read("ProzesseReport1.csv").get(0));
		assertEquals(Arrays.asList(DETAIL_HEADLINE), read("ProzessinstanzenReport1.csv"));
	}
}
