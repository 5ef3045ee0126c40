package exs.serv;

import exs.util.WCBinarySemaphore;

import java.util.Vector;

/**
 * This class is used by recovery services.
 */
public class WCResource extends WCBinarySemaphore
{
	/**
	 * Identification of the number of users holding this resource.
	 */
	private int users_;

	/**
	 * List of threads sharing a resource (i.e. database connection).
	 */
	Vector threads_ = new Vector();

	/**
	 * Default constructor for WCResource.  The resource is created with
	 * one user (the current thread, which holds the resource) added to
	 * the list.
	 */
	WCResource()
	{
		// The creating thread is counted as the first user.
		super(1);
		threads_.addElement(Thread.currentThread());
		users_ = 1;
	}

	/**
	 * Decrements the number of users using this resource.  Also, removed 
	 * thread from the list of current users using the resource.  If unable
	 * to find the current thread return false.
	 * @return true if the thread was found is the list of currently active 
	 * thread (threads who hold this resource); otherwise, false.
	 */
	public boolean decrUser()
	{
		boolean found = false;

		for (int i=0; i < threads_.size(); i++)
		{
			Thread user = (Thread)threads_.elementAt(i);
			// Only the first entry for the calling thread is removed; a thread added twice must
			// call this twice.
			if (user.equals(Thread.currentThread()))
			{
				found = true;
				users_--;
				threads_.removeElementAt(i);
				break;
			}
		}
		return found;
	}

	/**
	 * Returns the number of users utilizing this resource.
	 */
	public int getUsers()
	{
		return users_;
	}

	/**
	 * Increments the number of users using this resource.  Also, add
	 * thread to the list of current thread using the resource (threads
	 * who hold this resource).
	 */
	public void incrUser()
	{
		// There is no duplicate check; the same thread can be listed more than once.
		users_++;
		threads_.addElement(Thread.currentThread());
	}

	/**
	 * Determines whether any user holds this current resource.
	 * @return true if there is at least one user; otherwise, false.
	 */
	public boolean moreUsers()
	{
		return (users_ > 0);
	}
}
