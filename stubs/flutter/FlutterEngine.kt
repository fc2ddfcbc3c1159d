// Stand-in for the Flutter engine: it holds only the DartExecutor whose messenger carries channel calls.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
