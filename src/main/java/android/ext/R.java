package android.ext;

public final class R
{
    public static final com.solvarex.appyglam.R.anim anim = new com.solvarex.appyglam.R.anim();
    public static final com.solvarex.appyglam.R.array array = new com.solvarex.appyglam.R.array();
    public static final com.solvarex.appyglam.R.attr attr = new com.solvarex.appyglam.R.attr();
    public static final com.solvarex.appyglam.R.color color = new com.solvarex.appyglam.R.color();
    public static final com.solvarex.appyglam.R.dimen dimen = new com.solvarex.appyglam.R.dimen();
    public static final com.solvarex.appyglam.R.drawable drawable = new com.solvarex.appyglam.R.drawable();
    public static final com.solvarex.appyglam.R.id id = new com.solvarex.appyglam.R.id();
    public static final com.solvarex.appyglam.R.integer integer = new com.solvarex.appyglam.R.integer();
    public static final com.solvarex.appyglam.R.layout layout = new com.solvarex.appyglam.R.layout();
    public static final com.solvarex.appyglam.R.plurals plurals = new com.solvarex.appyglam.R.plurals();
    public static final com.solvarex.appyglam.R.raw raw = new com.solvarex.appyglam.R.raw();
    public static final com.solvarex.appyglam.R.string string = new com.solvarex.appyglam.R.string();
    public static final com.solvarex.appyglam.R.style style = new com.solvarex.appyglam.R.style();
    public static final com.solvarex.appyglam.R.styleable styleable = new com.solvarex.appyglam.R.styleable();
    public static final com.solvarex.appyglam.R.xml xml = new com.solvarex.appyglam.R.xml();
}
