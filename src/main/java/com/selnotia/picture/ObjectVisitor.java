package com.selnotia.picture;

/**
 * Visits the drawn objects of a drawing; a group is visited after its members.
 */
public interface ObjectVisitor
{
    void visit(DrawObject object);
}
