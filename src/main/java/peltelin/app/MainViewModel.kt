/*
 * Declares a ViewModel subclass that holds no state and defines no methods.
 */
package peltelin.app

import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {

}
