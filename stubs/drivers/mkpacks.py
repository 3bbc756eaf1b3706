# Stand-in library packs: writes each pack's zip with passthrough.sh as its executable (phone/<id>).
# Bundled packs go to src/main/assets/data, the others to stubs/libpacks for the vendor stand-in.
import os, zipfile
here = os.path.dirname(os.path.abspath(__file__))
main = os.path.join(here, '..', '..')
bundled = ['brother_hbp', 'canon_bjnp', 'escpr', 'gutenprint', 'hplip', 'opl']
served = ['able', 'brother_pjmwrj', 'datamax', 'oki', 'planon', 'prt', 'zebra']
exe = open(os.path.join(here, 'passthrough.sh'), 'rb').read()
for packs, folder in ((bundled, 'src/main/assets/data'), (served, 'stubs/libpacks')):
	os.makedirs(os.path.join(main, folder), exist_ok=True)
	for p in packs:
		with zipfile.ZipFile(os.path.join(main, folder, p + '_1_0_arm_pie.zip'), 'w', zipfile.ZIP_STORED) as z:
			info = zipfile.ZipInfo('phone/' + p, (2024, 1, 1, 0, 0, 0))
			info.external_attr = 0o100755 << 16
			z.writestr(info, exe)
	if folder.endswith('data'):
		os.makedirs(os.path.join(main, 'src/main/assets/printservice'), exist_ok=True)
		for p in packs:
			open(os.path.join(main, 'src/main/assets/printservice', 'drv_' + p), 'w').write(p + '|1.0\n')
