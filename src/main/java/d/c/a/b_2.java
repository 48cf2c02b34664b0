package d.c.a;

/**
 * Progress holder shared by TransferTask, which sets b to the percent sent, and ProgressUpdater,
 * which shows it.
 */
public final class b_2 {
    public int b;
}
