#!/bin/sh
# Runs the installed Gradle with the given arguments.
exec gradle "$@"
