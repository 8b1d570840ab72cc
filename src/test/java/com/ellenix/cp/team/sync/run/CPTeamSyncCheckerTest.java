/*
 * Runs the checker's real main in a separate JVM against a throwaway workspace seeded with plugin
 * result files, then checks what the process printed and its exit code. Each test lays out sources
 * with source and results with result before calling run, which fills output and exitCode for the
 * assertions. The expected codes are 0 when nothing qualifies, 1 for violations, missing or stale
 * results, and 2 for input errors.
 */
package com.ellenix.cp.team.sync.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the real main in a JVM of its own on a workspace laid out in a temporary folder, as the
 * rule-check plugin leaves it.
 */
public class CPTeamSyncCheckerTest {

	private static final String PLUGIN_DIR = ".metadata/.plugins/com.ellenix.cp.plugin.core";
	/**
	 * Header the checker prints before the first reported file; the expected strings keep the
	 * checker's wording exactly as it is.
	 */
	private static final String HEAD = "CodePrism 룰 체크 결과는 아래와 같습니다.\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File workspace;
	private int exitCode;
	private String output;

	@Before
	public void layOutWorkspace() throws Exception {
		workspace = tmp.newFolder("ws");
		// Only the plugin directory is created here; the result files appear under its temp folder
		// per test.
		new File(workspace, PLUGIN_DIR).mkdirs();
	}

	@Test
	public void reportsViolationsAtOrBelowPriority() throws Exception {
		File a = source(workspace, "App/src/pkg/A.java");
		File b = source(workspace, "App/src/pkg/B.java");
		File c = source(workspace, "Web/WebContent/c.jsp");
		// Each result line has six comma-separated fields: the first is the line number, the fifth
		// the priority and the last the rule name. Files are named from the project-relative path
		// with dots, plus a .c or .s suffix.
		result("App", "src.pkg.A.java.c", "3,1,3,9,1,RuleOne\n4,1,4,9,4,RuleFour\n");
		result("App", "src.pkg.A.java.s", "7,1,7,9,3,SqlThree\n8,1,8,9,5,SqlFive");
		result("App", "src.pkg.B.java.c", "5,1,5,9,2,RuleTwo\n");
		result("Web", "WebContent.c.jsp.c", "9,1,9,9,3,RuleThree\n");

		// With threshold 3, priorities 1, 3, 2 and 3 are reported, while RuleFour (4) and SqlFive
		// (5) are dropped. A single argument may hold several paths separated by tabs.
		run("3", a.getPath(), b.getPath() + "\t" + c.getPath());

		assertEquals(HEAD
				+ "App 프로젝트의 src/pkg/A.java 파일에 대해 아래와 같은 룰 위반 결과가 검출되었습니다.\n"
				+ " 3 라인에서 \"RuleOne\" 룰이 검출되었습니다.\n"
				+ " 7 라인에서 \"SqlThree\" 룰이 검출되었습니다.\n"
				+ "App 프로젝트의 src/pkg/B.java 파일에 대해 아래와 같은 룰 위반 결과가 검출되었습니다.\n"
				+ " 5 라인에서 \"RuleTwo\" 룰이 검출되었습니다.\n"
				+ "Web 프로젝트의 WebContent/c.jsp 파일에 대해 아래와 같은 룰 위반 결과가 검출되었습니다.\n"
				+ " 9 라인에서 \"RuleThree\" 룰이 검출되었습니다.\n", output);
		assertEquals(1, exitCode);
	}

	@Test
	public void passesWhenNoRuleAtOrBelowPriority() throws Exception {
		File a = source(workspace, "App/src/pkg/A.java");
		result("App", "src.pkg.A.java.c", "4,1,4,9,2,RuleTwo\n");

		// RuleTwo has priority 2, above threshold 1. The .txt path, which is never created, must
		// still give empty output and exit 0.
		run("1", a.getPath(), new File(workspace, "App/notes.txt").getPath());

		assertEquals("", output);
		assertEquals(0, exitCode);
	}

	@Test
	public void reportsMissingAndStaleResults() throws Exception {
		File a = source(workspace, "App/src/pkg/A.java");
		File b = source(workspace, "App/src/pkg/B.java");
		result("App", "src.pkg.A.java.c", "3,1,3,9,1,RuleOne\n");
		// Dating the source a minute ahead makes it newer than its result file, so it counts as
		// stale.
		a.setLastModified(System.currentTimeMillis() + 60000);

		run("5", a.getPath(), b.getPath());

		assertTrue(output, output.contains("App 프로젝트의 src/pkg/A.java 파일이 CodePrsim 룰 분석 이후에 갱신되었습니다.\n"
				+ "해당 파일에 대해 CodePrism 룰 분석을 다시 수행해 주시기 바랍니다."));
		assertTrue(output, output.contains("App 프로젝트의 src/pkg/B.java 파일에 대한 CodePrism 룰 분석 결과가 없습니다.\n"
				+ "해당 파일에 대해 CodePrism 룰 분석을 수행해 주시기 바랍니다."));
		assertEquals(1, exitCode);
	}

	@Test
	public void inputErrorsExitWithTwo() throws Exception {
		File a = source(workspace, "App/src/pkg/A.java");
		File bare = tmp.newFolder("bare");
		// bare has .metadata but no plugin directory, which triggers the work-directory error.
		new File(bare, ".metadata").mkdir();

		// A threshold with no file paths gives the usage message.
		assertError("파라미터1은 체크 대상 중요도 (1~5)", "3");
		assertError("파라미터1은 1에서 5사이의 숫자만 넣어주세요.", "6", a.getPath());
		assertError("입력받은 파일을 찾을 수 없습니다.", "3", new File(workspace, "App/src/pkg/None.java").getPath());
		assertError("워크스페이스를 찾을 수 없습니다.", "3", source(tmp.newFolder("loose"), "App/A.java").getPath());
		assertError("코드프리즘 작업디렉토리를 찾을 수 없습니다.", "3", source(bare, "App/A.java").getPath());
		assertError("프로젝트에 대한 분석 결과값이 없습니다.", "3", source(workspace, "Other/A.java").getPath());
	}

	private void assertError(String message, String... args) throws Exception {
		run(args);
		assertTrue(output, output.startsWith("CodePrism 룰 체크중에 아래와 같은 에러가 발생 했습니다.\n"));
		assertTrue(output, output.contains(message));
		assertEquals(2, exitCode);
	}

	/** A source file, dated before any result written after it. */
	private File source(File root, String path) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "class X {}\n");
		// Backdating by a minute keeps any result written afterwards newer than its source.
		file.setLastModified(System.currentTimeMillis() - 60000);
		return file;
	}

	private void result(String project, String name, String lines) throws Exception {
		File file = new File(workspace, PLUGIN_DIR + "/temp/" + project + "/rulecheck/" + name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), lines);
	}

	private void run(String... args) throws Exception {
		// This reuses the running JDK and the class's own code-source directory as classpath, and
		// forces UTF-8 so the Korean text survives decoding.
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-Dstdout.encoding=UTF-8",
				"-cp", new File(CPTeamSyncChecker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				CPTeamSyncChecker.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a full pipe from blocking the child; stderr is
		// merged into it.
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitCode = process.waitFor();
	}

}
