package ORG.fenrotra.qparse;

/**
 * Base of the parse tree nodes built by Z3958Parser (JJTree, MULTI with NODE_USES_PARSER). It is
 * written here, not generated, because it carries rpn(): the build skips the generated copy.
 */
public class SimpleNode implements Node {
   protected Node parent;
   protected Node[] children;
   protected int id;
   protected Z3958Parser parser;

    public SimpleNode(int i) {
       id = i;
    }

    public SimpleNode(Z3958Parser p, int i) {
       this(i);
       parser = p;
    }

    public void jjtOpen() {
    }

    public void jjtClose() {
    }

    public void jjtSetParent(Node n) {
       parent = n;
    }

    public Node jjtGetParent() {
       return parent;
    }

    public void jjtAddChild(Node n, int i) {
       if (children == null) {
          children = new Node[i + 1];
       }
       else if (i >= children.length) {
          Node c[] = new Node[i + 1];
          System.arraycopy(children, 0, c, 0, children.length);
          children = c;
       }
       children[i] = n;
    }

    public Node jjtGetChild(int i) {
       return children[i];
    }

    public int jjtGetNumChildren() {
       return (children == null) ? 0 : children.length;
    }

    public String toString() {
       return Z3958ParserTreeConstants.jjtNodeName[id];
    }

    /**
     * Prints this node and, one space further in, its children.
     */
    public void dump(String prefix) {
       System.out.println(prefix + toString());
       if (children != null) {
          for (int i = 0; i < children.length; ++i) {
             SimpleNode n = (SimpleNode)children[i];
             if (n != null) {
                n.dump(prefix + " ");
             }
          }
       }
    }

    /**
     * Appends the postfix form of the children, left to right. Nodes with text of their own
     * override this.
     */
    public StringBuffer rpn(StringBuffer buf)
       throws ParseException
    {
       if (children != null) {
          for (int i = 0; i < children.length; ++i) {
             SimpleNode n = (SimpleNode)children[i];
             if (n != null) {
                n.rpn(buf);
             }
          }
       }
       return buf;
    }
}
