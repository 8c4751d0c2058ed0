package bravefen.agent.adapter;

class AdapterUtils {
    /**
     * First match in array order wins; otherwise the runtime class's simple name is returned.
     */
    static String typeOf(Object src, Class<?>... classes)
    {
        for (Class<?> clazz : classes)
        {
            if (clazz.isInstance(src))
            {
                return clazz.getSimpleName();
            }
        }
        return src.getClass().getSimpleName();
    }
}
