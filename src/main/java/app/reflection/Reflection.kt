package app.reflection

import java.lang.reflect.Field

/**
 * The declared fields of the class and of each of its superclasses.
 */
fun Class<*>.getAllFields(): List<Field> =
    generateSequence(this) { it.superclass }.flatMap { it.declaredFields.asSequence() }.toList()
