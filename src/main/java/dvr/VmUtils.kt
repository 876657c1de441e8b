package dvr

import java.lang.reflect.ParameterizedType

object VmUtils {
    /**
     * The ViewModel class given as the first type argument of the nearest generic superclass of
     * [owner] (e.g. MainActivity : BaseSupportActivity<MainViewModel> gives MainViewModel).
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <VM> getVmClazz(owner: Any): Class<VM> {
        var type = owner.javaClass.genericSuperclass
        var cls: Class<*>? = owner.javaClass
        while (type !is ParameterizedType && cls != null) {
            cls = cls.superclass
            type = cls?.genericSuperclass
        }
        val arg = (type as ParameterizedType).actualTypeArguments[0]
        return (if (arg is ParameterizedType) arg.rawType else arg) as Class<VM>
    }
}
