/*
 * Runs as an Equinox application that starts the IDE workbench with itself set as the workbench's
 * test harness, so the workbench calls runTests once it is up. start blocks in workbench.start
 * until the workbench closes; by then runTests has filled result, which decides the exit code.
 * runTests runs the JUnit classes inside TestableObject.runTest, prints failures and a summary,
 * and saves the workspace.
 */
package com.adobe.rds.tests;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the IDE workbench and, once it is up, runs the tests on its UI thread; the exit code is
 * 0 when all passed.
 */
public class TestApplication implements IApplication, ITestHarness {
	private TestableObject testable;
	private Result result;

	public Object start(IApplicationContext context) throws Exception {
		// Finds the IDE workbench application's run element and instantiates its class, so the
		// real workbench starts with this harness attached.
		IConfigurationElement run = Platform.getExtensionRegistry()
				.getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, "org.eclipse.ui.ide.workbench")
				.getConfigurationElements()[0].getChildren("run")[0];
		IApplication workbench = (IApplication)run.createExecutableExtension("class");
		// The harness is set before the workbench starts so that the workbench can hand control to
		// runTests.
		testable = PlatformUI.getTestableObject();
		testable.setTestHarness(this);
		workbench.start(context);
		// A null result, when the tests never ran, also gives exit code 1.
		return result != null && result.wasSuccessful() ? 0 : 1;
	}

	public void stop() {
	}

	public void runTests() {
		// Waits up to 300 × 100 ms, that is 30 seconds, for the Contributions startup flag; on
		// timeout or interrupt it goes ahead anyway.
		for (int i = 0; i < 300 && !Contributions.Startup.done; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		testable.testingStarting();
		testable.runTest(() -> {
			Class[] tests = { RDSServiceTest.class, PreferencesTest.class, DataviewTest.class, QueryViewerTest.class, DragDropTest.class,
					CallsForOtherCodeTest.class };
			// rds.tests is matched by substring against simple class names, so "QueryViewerTest"
			// selects only that class and an unset property runs them all.
			if (System.getProperty("rds.tests") != null) {
				tests = java.util.Arrays.stream(tests).filter(c -> System.getProperty("rds.tests").contains(c.getSimpleName())).toArray(Class[]::new);
			}
			result = new JUnitCore().run(tests);
			for (Failure failure : result.getFailures()) {
				System.out.println("FAILED " + failure.getTestHeader() + "\n" + failure.getTrace());
			}
			System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
			try {
				// Saved after the run so workspace changes made by the tests are kept; a failing
				// save is only printed and does not change the exit code.
				ResourcesPlugin.getWorkspace().save(true, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		testable.testingFinished();
	}
}
