package androidx.databinding;

/**
 * The binding component interface that the data-binding compiler generates for an app; written
 * by hand here, like the bindings, as the app's layouts declare no binding adapters.
 */
public interface DataBindingComponent {
}
