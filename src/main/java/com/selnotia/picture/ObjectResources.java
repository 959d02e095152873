package com.selnotia.picture;

import com.selnotia.util.ResourceTable;

/**
 * The message table of errors about drawn objects.
 */
public class ObjectResources extends ResourceTable
{
    private static final int FIRST_ID = 0x40000000;

    private static final String[] messages = new String[16];

    public ObjectResources()
    {
        super(computeDefaultFlags());
    }

    @Override
    public String lookup(int id)
    {
        int i = findIndex(id, FIRST_ID);
        return i >= 0 && i < messages.length ? messages[i] : null;
    }
}
