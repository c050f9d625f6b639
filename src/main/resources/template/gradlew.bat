@rem Runs the installed Gradle with the given arguments.
@gradle %*
