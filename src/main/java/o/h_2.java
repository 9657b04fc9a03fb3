package o;

/**
 * The big-text style: the notification built by its builder shows e as its big text.
 */
public class h_2 {
    public CharSequence e;

    /** Ties this style to its builder. */
    public void i(final i_2 builder) {
        builder.j = this;
    }
}
