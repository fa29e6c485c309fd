var templates = anyplacetools.importFile("templates.json");
