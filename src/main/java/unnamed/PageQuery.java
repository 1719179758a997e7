package unnamed;

public class PageQuery {
    public String type;
    public int page;
    public int size;
    public String extra;
}
