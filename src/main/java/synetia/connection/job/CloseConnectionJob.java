/*
 * Background job that disconnects a connection after giving other jobs tied to it a chance to end.
 * run looks up jobs whose family is the connection name, cancels one keep-alive job among them,
 * polls about once a second for up to ten seconds while any is still active, and then calls
 * disconnect. It reports OK in every case, and disconnect errors are only logged. It is built
 * either by injection, where postConstruct sets the name once the connection is injected, or
 * directly through the two-argument constructor.
 */
package synetia.connection.job;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import synetia.common.model.IConnection;
import synetia.i18n.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.service.log.LogService;

/**
 * The job closes a connection in a background thread.
 *
 */
public class CloseConnectionJob extends Job
{
    @Inject
    private LogService logger;
    @Inject
    private IConnection connection;

    /**
     * Used for injection; the fixed name is replaced in postConstruct, and only this constructor
     * sets LONG priority.
     */
    public CloseConnectionJob()
    {
        super("Closing Connection");
        setPriority(Job.LONG);
        setSystem(false);
        setUser(true);
    }

    public CloseConnectionJob(LogService logger, IConnection connection)
    {
        // The connection must not be null, since its name is read here.
        super(String.format(Messages.closeconn_job_name, connection.getName()));
        this.logger = logger;
        this.connection = connection;
        setSystem(false);
        setUser(true);
    }

    @PostConstruct
    public void postConstruct()
    {
        setName(String.format(Messages.closeconn_job_name, connection.getName()));
    }

    @Override
    public IStatus run(IProgressMonitor monitor)
    {
        logger.log(LogService.LOG_DEBUG, "Closing connection " + connection.getName());

        // find asks each job's belongsTo, so only jobs that accept the connection name as family
        // come back; the array is a snapshot and misses jobs started later.
        Job[] jobs = getJobManager().find(connection.getName());

        if (jobs.length == 0)
        {
            logger.log(LogService.LOG_DEBUG, "No jobs to wait for. Close connection immediately.");
        }
        else
        {
            // The keep-alive job is cancelled first so it does not keep the wait loop below busy.
            cancelKeepAliveJob(connection);

            int counter = 0;

            // The counter is tested only while jobs are active and rises after each test, so at
            // most ten one-second sleeps run (counter 0 to 9) before disconnecting anyway.
            while (areJobsActive(jobs) && counter++ < 10)
            {
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e)
                {
                    // An interrupt is logged and the loop continues to its next check instead of
                    // ending the wait.
                    logger.log(LogService.LOG_ERROR,
                            "Waiting for job finishing of active jobs interrupted. Error: " + e.getMessage());
                }
            }
        }

        try
        {
            this.connection.disconnect();
        } catch (Exception e)
        {
            logger.log(LogService.LOG_ERROR, "Could not disconnect connection " + connection.getName() + ". Cause: "
                    + e.getMessage());
        }

        return Status.OK_STATUS;
    }

    /**
     * Cancels only the first job marked "keep.alive" and, if it runs, interrupts its thread in
     * case it is blocked.
     */
    private void cancelKeepAliveJob(IConnection connection)
    {
        logger.log(LogService.LOG_DEBUG, "Canceling keep alive jobs for " + connection.getName());

        final Job[] jobs = getJobManager().find(connection.getName());
        // Keep-alive jobs carry the value "keep.alive" under this property key.
        final QualifiedName keepAliveQualifier = new QualifiedName("synetia://synetia.services.alive", "function");

        for (Job job : jobs)
        {
            final Object property = job.getProperty(keepAliveQualifier);
            if ("keep.alive".equals(property))
            {
                job.cancel();
                Thread thread = job.getThread();
                if (thread != null)
                {
                    thread.interrupt();
                }
                break;
            }
        }
    }

    /**
     * Returns true at the first job that is running, waiting or sleeping; jobs in NONE are passed
     * over, and each job checked is logged as being waited for.
     */
    boolean areJobsActive(Job[] jobs)
    {
        for (Job job : jobs)
        {
            logger.log(LogService.LOG_INFO, "Waiting for job " + job.getName() + " to finish.");
            int state = job.getState();
            switch (state)
            {
            case Job.RUNNING:
            case Job.WAITING:
            case Job.SLEEPING:
                return true;
            case Job.NONE:
                break;
            }
        }

        return false;
    }

    @Override
    public boolean belongsTo(Object family)
    {
        if (family == null)
        {
            return false;
        }

        // Matches only the class object, so find(CloseConnectionJob.class) returns these jobs,
        // while the connection-name lookup in run never returns this job itself.
        return this.getClass().equals(family);
    }

}
