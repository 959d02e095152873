package com.selnotia.picture;

import com.selnotia.util.ResourceTable;

/**
 * The message table of drawn objects: the default names of objects by kind. A message may hold
 * "%1", which format replaces with its argument.
 */
public class Messages extends ResourceTable
{
    private static final int FIRST_ID = 1073741872;

    private static final String[] messages = { "", "", "", "", "", "", "" };

    private static final Messages shared = new Messages();

    public Messages()
    {
        super(computeDefaultFlags());
    }

    /**
     * The messages for a drawing's book.
     */
    public static Messages of(Object book)
    {
        return shared;
    }

    public static Messages forBook(Object book)
    {
        return of(book);
    }

    @Override
    public String lookup(int id)
    {
        int i = findIndex(id, FIRST_ID);
        return i >= 0 && i < messages.length ? messages[i] : null;
    }

    public String format(int id, String argument)
    {
        String text = lookup(id);
        return text == null ? null : text.replace("%1", argument);
    }
}
