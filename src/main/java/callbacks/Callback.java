package callbacks;

/**
 * A step to run once an asynchronous piece of work has finished. The chat chains its network,
 * socket and store work through it.
 */
public interface Callback
{
    void run();
}
