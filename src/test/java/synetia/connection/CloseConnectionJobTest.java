/*
 * Tests that CloseConnectionJob disconnects a connection and posts DISCONNECTED. It must first
 * wait for running jobs whose family is the connection's name, and it must cancel a keep-alive job
 * of that family whether the job is running or only scheduled. The helper member makes such a job,
 * started waits until a job runs, and keepAlive tags a long job with the keep.alive function
 * property.
 */
package synetia.connection;

import static org.junit.Assert.*;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.service.log.LogService;

import synetia.connection.api.Events;
import synetia.connection.impl.Connection;
import synetia.connection.job.CloseConnectionJob;

/**
 * Closing a connection after its own jobs, with the keep-alive job cancelled.
 */
@RunWith(InEquinox.class)
public class CloseConnectionJobTest {

	/** A job of the connection's family that runs for ms milliseconds unless cancelled. */
	private static Job member(String family, long ms) {
		return new Job(family) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Checks the monitor every 20 ms, so a cancel ends the job within about one
					// step, and the job returns CANCEL only if it was cancelled.
					for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !monitor.isCanceled();) {
						Thread.sleep(20);
					}
				} catch (InterruptedException e) {
					return Status.CANCEL_STATUS;
				}
				return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object f) {
				// Family is the only link to the connection: the tests pass the connection's name
				// as the family, so that is how the close finds these jobs.
				return family.equals(f);
			}
		};
	}

	private static Job started(Job job) throws InterruptedException {
		job.schedule();
		// Spins until the job is RUNNING, so the close that follows finds it running rather than
		// still waiting to start.
		while (job.getState() != Job.RUNNING) {
			Thread.sleep(10);
		}
		return job;
	}

	private static Job keepAlive(String family) {
		Job job = member(family, 60000);
		// This property, valued keep.alive, marks the job as the one closing cancels instead of
		// waiting for.
		job.setProperty(new QualifiedName("synetia://synetia.services.alive", "function"), "keep.alive");
		return job;
	}

	/** Connects, closes the connection through the job and checks it was disconnected. */
	private static void close(String name) throws Exception {
		Connection c = Fixture.connected(name, false);
		Fixture.clearEvents();
		Job close = new CloseConnectionJob(Fixture.service(LogService.class), c);
		close.schedule();
		close.join();
		assertSame(c, Fixture.await(Events.DISCONNECTED).getProperty("org.eclipse.e4.data"));
		assertFalse(c.isConnected());
	}

	@Test
	public void disconnectsAConnectionWithoutJobs() throws Exception {
		close("close-idle");
	}

	@Test
	public void waitsForTheConnectionsOwnJobs() throws Exception {
		Job busy = started(member("close-busy", 1500));
		close("close-busy");
		// OK rather than CANCEL shows that closing let the busy 1500 ms job finish.
		assertEquals(IStatus.OK, busy.getResult().getSeverity());
	}

	@Test
	public void cancelsTheRunningOrSleepingKeepAliveJob() throws Exception {
		Job running = started(keepAlive("close-alive"));
		long start = System.currentTimeMillis();
		close("close-alive");
		running.join();
		assertEquals(IStatus.CANCEL, running.getResult().getSeverity());
		// The job would otherwise run 60000 ms, so ending within 5000 ms shows it was cancelled.
		assertTrue(System.currentTimeMillis() - start < 5000);

		Job sleeping = keepAlive("close-asleep");
		sleeping.schedule(60000);
		close("close-asleep");
		// A job scheduled 60 s ahead would still be SLEEPING, so NONE shows it was cancelled off
		// the queue.
		assertEquals(Job.NONE, sleeping.getState());
	}
}
