package com.selnotia.draw;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DefaultErrorType;
import com.selnotia.util.XlsException;

/**
 * The effect of a drawing part as properties: its effect type (TYPE_PROPERTY). The type without
 * an effect is TYPE_NONE; subclasses add the types they know (typeFor).
 */
public abstract class EffectFormat extends PropertySet
{
    public static final Property TYPE_PROPERTY = new Property();
    public static final EffectTyped.Type TYPE_NONE = new EffectTyped.Type((short) 0);

    private EffectTyped.Type type = TYPE_NONE;

    protected EffectFormat(StyleContainer container)
    {
        super(container);
    }

    public EffectTyped.Type getType()
    {
        return type;
    }

    public void setType(EffectTyped.Type type)
    {
        this.type = type;
        setProperty(TYPE_PROPERTY, true);
    }

    /**
     * The type of a code; 0 is no effect, other codes belong to subclasses.
     */
    public EffectTyped.Type typeFor(short code)
    {
        if (code == 0)
            return TYPE_NONE;
        throw new DefaultErrorType();
    }

    /**
     * A set type without an effect takes the target's shadow away.
     */
    public void applyTo(EffectTarget target)
    {
        if (isPropertySet(TYPE_PROPERTY) && type == TYPE_NONE)
            target.setShadow(false);
    }

    /**
     * A target without a shadow reads as no effect.
     */
    public void readFrom(EffectTarget target) throws XlsException
    {
        if (!target.hasShadow())
            setType(TYPE_NONE);
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo)
    {
        super.copy(source, copyInfo);
        type = ((EffectFormat) source).type;
    }
}
