/*
 * Base of the XML tree: each node has a name, an optional text value with a CDATA flag, a parent
 * link and an ordered list of children. addElement validates through the overridable addChild and
 * acceptsChildren hooks, appends the child, then sets parent links. writeTo renders a node
 * recursively into a TextAppender, in full when indenting or with the children elided in compact
 * form. copy makes a deep copy through the subclass's newInstance.
 */
package app.xml;

import app.common.CharBufferText;
import app.common.TextAppender;
import app.lazy.Seq;
import app.lazy.Seqs;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Objects;

public abstract
class XmlNode implements Serializable, Cloneable
{
    @Override
    public Object clone()
    {
        return copy();
    }



    /**
     * setValue sets this back to false and copy carries it over; writeTo wraps the value in a
     * CDATA section when it is true.
     */
    private boolean cdata = false;
    
    /**
     * Set by addElement through adoptChildren and by copy; a node built directly, or the root of a
     * copy, has none.
     */
    protected XmlNode parent;
    
    public String value;
    
    public String name;
    
    final LinkedList<XmlNode> children;

    
    
    protected XmlNode(String name)
    {
        super();

        this.name = name;
        this.children = new LinkedList<>();
    }

    /** validates a new child; the caller adds it to the children list */
    protected void addChild(final XmlNode child)
    {
        // Only checks the child; the caller must add it to children, as addElement does.
        if (this == child)
            throw new RuntimeException("Cannot add node as a child of itself!");
        if ( ! acceptsChildren())
            throw new XmlException("This node cannot have child");
    }

    protected void writeName(TextAppender endText)
    {
        endText.append(name);
    }

    protected boolean acceptsValue()
    {
        return true;
    }
    protected boolean acceptsChildren()
    {
        return true;
    }

    private <X extends XmlNode> X adoptChildren(X child)
    {
        // Sets the parent link, then walks the child's descendants so that each one points at its
        // own parent.
        child.parent = this;

        for (XmlNode  xmlNode : Seqs.of(child.children))
        {
            ((XmlNode) child).adoptChildren(xmlNode);
        }

        return child;
    }

    protected void writeTo(TextAppender endText, boolean indent)
    {
        endText.appendChar('<'); writeName(endText);

        // A node with neither a value nor children closes itself, as in "<a/>".
        if ( ! hasValue() && ! hasChildren())
        {
            endText.append("/>");
        }
        else
        {
            endText.append(">");

            if (hasValue())
            {
                if (cdata)
                    endText.appendBoolean(true).append("<![CDATA[ ", value, " ]]>").endBlock();
                else
                    endText.append(value);
            }

            if (hasChildren())
            {
                endText.appendBoolean(false);

                // Indented output writes each child on its own line; compact output shows " ... "
                // in place of the children.
                if (indent)
                    writeChildren(endText);
                else if (hasChildren())
                    endText.newLine().append(" ... ");

                endText.endBlock();
            }

            // For example, a node "a" with value "x" and no children ends as "<a>x</a>".
            endText.append("</", name, ">");
        }
    }

    protected final void writeChildren(TextAppender endText)
    {
        // Each child is always written in indented form, starting on a new line.
        for (XmlNode node : children)
            node.writeTo(endText.newLine(), true);
    }
    
    protected abstract XmlNode newInstance();

    public final XmlElement addElement(String name)
    {
        XmlElement newChild = new XmlElement(name);

        // addChild runs before the append, so a rejected child is never added to the list.
        addChild(newChild);

        children.add(newChild);

        return adoptChildren(newChild);
    }
    
    public XmlNode copy()
    {
        // newInstance gives an empty node of the subclass's type. Children are copied recursively
        // and re-parented to it, while the copy itself gets no parent.
        XmlNode newNode = newInstance();
        
        XmlNode child;
        
        for (XmlNode node : children)
        {
            child = node.copy();
            newNode.children.add(child);
            
            child.parent = newNode;
        }
        
        newNode.name = name;
        newNode.value = value;
        newNode.cdata = cdata;
        
        return newNode;
    }

    @Override
    public boolean equals(Object arg0)
    {
        // Identity equality, so two nodes with the same content are still unequal.
        return this == arg0;
    }

    public final Seq<XmlElement> getElements()
    {
        return Seqs.of(children).ofType(XmlElement.class);
    }

    /** @return <tt>true</tt> if the element's name equals one of the given names */
    public static boolean hasAnyName(String[] names, XmlElement element)
    {
        // Scans in order and stops at the first match; an empty array gives false.
        boolean found = false;

        for (String name : names)
        {
            if (Objects.equals(element.name, name))
            {
                found = true;
                break;
            }
        }

        return found;
    }

    public final XmlNode getParent()
    {
        return parent;
    }
    private boolean hasChildren()
    {
        return ! children.isEmpty();
    }

    @Override
    public int hashCode()
    {
        // Hashes the full indented text, so the hash changes whenever the node or its subtree
        // changes, and each call serializes the whole subtree.
        return this.toString().hashCode();
    }

    public final boolean hasValue()
    {
        return value != null;
    }

    public XmlNode setValue(String value)
    {
        // Null is rejected before acceptsValue is checked, and a successful set also turns CDATA
        // off.
        if (value == null)
            throw new IllegalArgumentException("Cannot set a null value");
        if ( ! acceptsValue())
            throw new XmlException("This node cannot have a value");

        this.value = value;
        this.cdata = false;

        return this;
    }

    public String toCompactString()
    {
        TextAppender endText = new CharBufferText();

        // Passing false elides the children, so the result is just this node's tag, attributes and
        // value.
        writeTo(endText, false);

        return endText.toString();
    }

    @Override
    public String toString()
    {
        TextAppender endText = new CharBufferText();

        writeTo(endText, true);

        return endText.toString();
    }
}
