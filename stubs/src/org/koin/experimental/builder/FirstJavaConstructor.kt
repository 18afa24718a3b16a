// Replacement for a member of Koin's koin-core-ext that the served 2.1.6 lacks: the first constructor that Java
// reflection lists for a class, which di/module's view-model creators pass to getArguments. Called member only.
package org.koin.experimental.builder

import java.lang.reflect.Constructor
import kotlin.reflect.KClass

fun KClass<*>.getFirstJavaConstructor(): Constructor<*> = java.constructors.first()
