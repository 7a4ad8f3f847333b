package android.databinding;

/**
 * The component the data-binding compiler generates for the app. None of the app's binding
 * adapters is an instance method, so it has no getters; binding classes only pass it through.
 */
public interface DataBindingComponent {
}
