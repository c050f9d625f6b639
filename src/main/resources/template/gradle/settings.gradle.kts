// Shared by every sub-project, which links to it; the .name file beside the link names the project.
rootProject.name = settingsDir.resolve(".name").readText().trim()
